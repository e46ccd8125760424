/*
 * Opens a release from the app's lists and then follows an AODThePlatformVideoFrameView and its
 * controller through loading, duration, caption choice, pause toggling, completion and the video
 * metrics hit the server records. A second test opens a page whose release the player cannot read,
 * then waits for the Firebase event that reports it. The server started by each test is stopped in
 * tearDown, together with the app's singletons.
 */
package com.obbevel.android.aod_support_theplatform_video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.aodserver.AODContentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A ThePlatformVideoView entry plays its release through the player SDK stand-in, and its
 * controller follows the player: times, closed captions, pause and the end of the release.
 */
@RunWith(RobolectricTestRunner.class)
public class AODThePlatformVideoFrameViewTest {

    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    /**
     * Reads the text of the view with this id under root; the id must belong to a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void playsTheReleaseAndItsControllerFollowsThePlayer() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        // The release list sits under the root TabView's page index 7.
        AODAppDriver.tapTab(main, 7);

        // clickItem climbs from the matching text to its RecyclerView row and taps the row, which
        // opens the video view.
        AODAppDriver.clickItem(main, "Release");
        AODThePlatformVideoFrameView video = (AODThePlatformVideoFrameView) AODAppDriver.view(main, "platformVideo");
        // The controller is found by tag inside the video view, so its buttons are looked up there
        // and not across the whole window.
        View controller = video.findViewWithTag("mediaController");
        ImageButton pause = controller.findViewById(R.id.pause_button);
        // the spinner turns while the player reads the release
        assertEquals(View.VISIBLE, controller.findViewById(R.id.loading_spinner).getVisibility());
        // A duration of 0 means the player has not read the release yet; up to 100 steps of 100 ms
        // are allowed.
        for (int i = 0; i < 100 && video.getDuration() == 0; i++) {
            AODAppDriver.idle(100);
        }

        // the release started: the controller shows its clip's length
        assertTrue(video.isPlaying());
        assertEquals(View.VISIBLE, pause.getVisibility());
        // The five-second clip is shown as minutes and seconds.
        assertEquals("00:05", text(controller, R.id.total_duration));
        // isShown is false when the spinner itself or any of its ancestors is hidden.
        assertFalse(controller.findViewById(R.id.loading_spinner).isShown());

        // the release has captions in two languages, offered with "Off" in a single-choice dialog
        View captions = controller.findViewById(R.id.cc_button);
        assertEquals(View.VISIBLE, captions.getVisibility());
        captions.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter choices = dialog.getListView().getAdapter();
        // Three rows: "Off" first, then the two caption languages, with "es" last.
        assertEquals(3, choices.getCount());
        assertEquals("Off", choices.getItem(0));
        assertEquals("es", choices.getItem(2));
        shadowOf(dialog.getListView()).performItemClick(2);

        // The same button toggles: the first click pauses and the second resumes.
        pause.performClick();
        assertFalse(video.isPlaying());
        pause.performClick();
        assertTrue(video.isPlaying());

        // near its end the release completes and the button offers a replay
        AODAppDriver.idle(5000);
        // 5000 ms of looper time carries the five-second clip to its end.
        assertTrue(video.isComplete());
        // its video metrics reach the server with the release's id, the milestones among them
        assertTrue(mServer.trackingHits.toString(), mServer.trackingHits.contains("/aod.com/ott/v1/metrics?metrics=video&event=50&device=android&id=release-one"));
        // Once playback completes, the pause button's drawable is switched to the replay icon.
        assertEquals(R.drawable.ic_media_replay_icon, shadowOf(pause.getDrawable()).getCreatedFromResId());
    }

    /** The metrics' Firebase event from the video view: a release the player can't read. */
    @Test
    public void aReleaseThePlayerCannotReadIsLoggedAsAPlaybackError() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();

        // open builds an AODModel from this JSON and starts AODContentActivity modally; the dotted
        // key points the page's platformVideo at a file under APP_DOMAIN.
        AODAppDriver.open(main, new JSONObject("{\"viewKey\": \"platformPage\","
                + " \"platformVideo.releaseUrl\": \"" + AODApplication.APP_DOMAIN + "/files/missing.smil\"}"));

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // The event is logged asynchronously, so until keeps running the looper for up to 10 s of
        // real time.
        assertTrue(AODAppDriver.until(() -> !analytics.getLoggedEvents().isEmpty()));
        // The pair's first element is the logged event's name.
        assertEquals("playback_error", analytics.getLoggedEvents().get(0).first);
    }
}
