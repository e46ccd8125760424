/*
 * Opens the tab at index 7, whose page holds a VideoView wrapped in "mediaVideo" and a custom
 * controller tagged "mediaController", and drives playback through the controller's buttons and
 * seek bar. ShadowVideoView does no decoding, so startWithVideo sets its duration to 5000 ms and
 * the tests fire its completion listener by hand. The second test taps the title bar's cast button
 * and picks the first device in the chooser. It then checks through VideoCastManager that the
 * remote player took over the URL and position, that local playback stopped, and that the cast
 * cover appeared.
 */
package com.obbevel.android.aodlib.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.obbevel.android.aod_support_google_cast.AODMediaRouteButton;
import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.aodserver.AODContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The VideoView entry of the served config plays the served clip under the custom controller,
 * and swapVideo changes it; a cast device chosen with the cast button takes the video over.
 */
@RunWith(RobolectricTestRunner.class)
public class AODVideoFrameViewTest {

    /**
     * These fields are set by startWithVideo and shared with the helpers, which look up their
     * views under mController.
     */
    private AODContentServer mServer;
    private AODMainActivity mMain;
    private VideoView mVideo;
    private View mController;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    /** The main screen with its video playing; the decoder (the shadow) finds a 5 s clip. */
    private ShadowVideoView startWithVideo() throws Exception {
        mServer = AODAppDriver.startServer();
        mMain = AODAppDriver.startApp();
        AODAppDriver.tapTab(mMain, 7);
        // The tagged view is a wrapper, and the VideoView is its first child.
        mVideo = (VideoView) ((ViewGroup) AODAppDriver.view(mMain, "mediaVideo")).getChildAt(0);
        mController = AODAppDriver.view(mMain, "mediaController");
        ShadowVideoView video = shadowOf(mVideo);
        video.setDuration(5000);
        return video;
    }

    private static String served(String name) {
        // Builds the URL the app is expected to play: the port comes from the JSON config URL,
        // followed by a fixed files path.
        return "http://localhost:" + Uri.parse(AODApplication.JSON_FILE_URL).getPort() + "/aod.com/files/" + name;
    }

    private ImageButton button(int id) {
        return mController.findViewById(id);
    }

    private String label(int id) {
        return ((TextView) mController.findViewById(id)).getText().toString();
    }

    private static int icon(ImageButton button) {
        // Icons are compared by the resource id the shadow drawable was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Drags the seek bar's thumb from its start to the given fraction, as a finger would. */
    private static void drag(SeekBar bar, float fraction) {
        // The drag runs along the middle row, from the start of the track (the left padding) to
        // the given fraction of the track width between the paddings.
        float y = bar.getHeight() / 2f;
        float from = bar.getPaddingLeft();
        float to = from + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // All three events share downTime 0, so the SeekBar sees them as one gesture.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, to, y, 0));
    }

    @Test
    public void playsTheServedClipUnderTheControllerAndSwapVideoChangesIt() throws Exception {
        ShadowVideoView video = startWithVideo();
        assertEquals(served("clip-one.mp4"), video.getVideoURIString());
        assertTrue(mVideo.isPlaying());

        // a tap on the video shows the controller with the times of the clip
        ((ViewGroup) mController).getChildAt(0).performClick();
        AODAppDriver.idle(100);
        assertEquals(View.VISIBLE, button(R.id.pause_button).getVisibility());
        assertEquals("00:00", label(R.id.current_pos));
        assertEquals("00:05", label(R.id.total_duration));
        // While playing, the button shows the pause icon; after a pause it switches to the play
        // icon.
        assertEquals(R.drawable.ic_media_pause_icon, icon(button(R.id.pause_button)));
        // no overlay to minimize into
        assertEquals(View.GONE, button(R.id.minimize_button).getVisibility());

        button(R.id.pause_button).performClick();
        assertFalse(mVideo.isPlaying());
        assertEquals(R.drawable.ic_media_play_icon, icon(button(R.id.pause_button)));

        // the seek bar works in thousandths of the duration
        drag(mController.findViewById(R.id.seek_bar), 0.6f);
        // 2995 ms is 599 thousandths of 5000 ms. The position label drops the fraction, so 2.995 s
        // shows as 00:02.
        assertEquals(2995, mVideo.getCurrentPosition());
        assertEquals("00:02", label(R.id.current_pos));

        button(R.id.pause_button).performClick();
        assertTrue(mVideo.isPlaying());

        // at the end the controller, next shown, offers a replay, which plays the clip again
        video.getOnCompletionListener().onCompletion(null);
        // 3.5 s of idling lets the shown controller hide itself, so the next tap shows it again in
        // the completed state.
        AODAppDriver.idle(3500);
        assertEquals(View.GONE, button(R.id.pause_button).getVisibility());
        ((ViewGroup) mController).getChildAt(0).performClick();
        // After completion the same button shows replay, and pressing it restarts the clip and
        // brings back the pause icon.
        assertEquals(R.drawable.ic_media_replay_icon, icon(button(R.id.pause_button)));
        button(R.id.pause_button).performClick();
        assertTrue(mVideo.isPlaying());
        assertEquals(R.drawable.ic_media_pause_icon, icon(button(R.id.pause_button)));

        AODAppDriver.view(mMain, "mediaSwap").performClick();
        // mediaSwap loads the second clip into the same VideoView and starts it.
        assertEquals(served("clip-two.mp4"), video.getVideoURIString());
        assertTrue(mVideo.isPlaying());
    }

    @Test
    public void aSelectedCastDeviceTakesTheVideoOverAndLocalPlaybackPauses() throws Exception {
        startWithVideo();
        // the cast buttons: the "googleCast" menu item of the title bar and the controller's
        ViewGroup menu = mMain.getRootView().getTitleBar().findViewById(R.id.title_bar_menu_holder);
        // The cast item is the title bar's first menu item here. It must be shown, with a width
        // and a background.
        View button = ((ViewGroup) menu.getChildAt(0)).getChildAt(0);
        assertTrue(button instanceof AODMediaRouteButton);
        assertTrue(button.isShown() && button.getWidth() > 0 && button.getBackground() != null);
        assertTrue(((ViewGroup) mController.findViewById(R.id.cast_button_frame)).getChildAt(0) instanceof AODMediaRouteButton);
        // Seeking to 2000 ms first gives the handover a position to carry.
        mVideo.seekTo(2000);

        // a tap on it offers the devices; the user chooses one
        button.performClick();
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Living room TV", chooser.getItems()[0]);
        // Choosing the first item connects to that device.
        chooser.clickOnItem(0);
        VideoCastManager cast = VideoCastManager.getInstance();

        assertEquals(served("clip-one.mp4"), cast.getRemoteMediaUrl());
        // it goes on playing there from where it was
        assertTrue(cast.getCurrentMediaPosition() >= 2000);
        assertTrue(cast.isRemoteMediaPlaying());
        assertFalse(mVideo.isPlaying());
        assertEquals(View.VISIBLE, mController.findViewById(R.id.cast_cover).getVisibility());
        // The cover text is "Playing on: " with a line break before the device name.
        assertEquals("Playing on: \nLiving room TV", label(R.id.cast_cover));

        // the controller now drives the remote player
        ((ViewGroup) mController).getChildAt(0).performClick();
        // Tapping shows the controller. Its pause button now pauses the remote player, and local
        // playback stays stopped.
        button(R.id.pause_button).performClick();
        assertFalse(cast.isRemoteMediaPlaying());
        assertFalse(mVideo.isPlaying());

        cast.disconnect();
        // Disconnecting hides the cast cover again.
        assertEquals(View.GONE, mController.findViewById(R.id.cast_cover).getVisibility());
    }
}
