/*
 * Drives the whole app under Robolectric: it starts the local content server, opens the app, taps
 * tab 7 and clicks the Playlist item, then finds the overlay, its video, the playlist grid and the
 * controller by name and checks them step by step in one test. The steps must run in this order,
 * since each starts from the state the last one left: playing the second item, minimized,
 * maximized, then full screen. idleUntilLoaded waits for a video to load, showControls brings up
 * the controller before its buttons are clicked, and tap sends a real touch so that the overlay's
 * own touch handling reacts. mServer is shared with tearDown, which hands it to AODAppDriver.reset
 * after every test.
 */
package com.obbevel.android.aodlib.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.obbevel.android.aod_support_theplatform_video.AODThePlatformVideoFrameView;
import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.aodserver.AODContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An item with presentationMode videoPlaylistOverlay opens the draggable video over its
 * playlist, which plays its selected item, advances to the next at the end, minimizes, maximizes
 * and goes full screen in landscape; the overlay's DraggableListener follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class AODVideoOverlayLayoutTest {

    /**
     * Set only once the test has started the server, so tearDown gets null if the test failed
     * before that.
     */
    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    /**
     * Calls idle(100) while the video still reports a duration of 0, at most 100 times, so a load
     * that never finishes ends the wait instead of hanging; it does not fail by itself, which
     * leaves that to the asserts after it.
     */
    private static void idleUntilLoaded(AODThePlatformVideoFrameView video) throws InterruptedException {
        for (int i = 0; i < 100 && video.getDuration() == 0; i++) {
            AODAppDriver.idle(100);
        }
    }

    /** A tap on the video shows its controls, unless they show already. */
    private static void showControls(View controller) {
        // The click goes to the controller's first child, which is what takes the tap; it is
        // skipped when the pause button already shows, and the assert below fails the test if the
        // controls still do not show.
        if (!controller.findViewById(R.id.pause_button).isShown()) {
            ((ViewGroup) controller).getChildAt(0).performClick();
        }
        assertTrue(controller.findViewById(R.id.pause_button).isShown());
    }

    /**
     * Sends a down and an up, 50 ms apart, at the centre of at but through view, so the tap passes
     * through view's touch handling rather than straight to a click listener on at.
     */
    private static void tap(View view, View at) {
        int[] origin = new int[2];
        int[] target = new int[2];
        view.getLocationOnScreen(origin);
        at.getLocationOnScreen(target);
        // Screen positions are turned into view's own coordinates, e.g. view at (0,100) and at at
        // (20,300), 100 by 60, give x = 20 + 50 = 70 and y = 200 + 30 = 230.
        float x = target[0] - origin[0] + at.getWidth() / 2f;
        float y = target[1] - origin[1] + at.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void playsThePlaylistAdvancesMinimizesMaximizesAndGoesFullScreen() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        // The Playlist item is looked for on tab 7; the views below are found by their names in
        // the served layout.
        AODAppDriver.tapTab(main, 7);

        AODAppDriver.clickItem(main, "Playlist");
        AODVideoOverlayLayout overlay = (AODVideoOverlayLayout) AODAppDriver.view(main, "mediaPlaylist");
        AODThePlatformVideoFrameView video = (AODThePlatformVideoFrameView) AODAppDriver.view(main, "playlistVideo");
        AODGridLayout playlist = (AODGridLayout) AODAppDriver.view(main, "playlistGridchild");
        View controller = video.findViewWithTag("mediaController");
        // The video's parent is the view the overlay moves, and its padding is what shows the
        // border when minimized.
        View dragView = (View) video.getParent();

        // autoPlay: the selected (first) item plays
        idleUntilLoaded(video);
        assertTrue(video.isPlaying());
        assertTrue(video.getMediaInfo().getVideoUrl().endsWith("/release-one.smil"));
        assertEquals(0, playlist.getCurrentItem());

        // autoAdvance: at its end the next item plays
        AODAppDriver.idle(5000);
        idleUntilLoaded(video);
        assertEquals(1, playlist.getCurrentItem());
        assertTrue(video.getMediaInfo().getVideoUrl().endsWith("/release-two.smil"));
        assertTrue(video.isPlaying());

        // the controller's minimize button; the listener draws a border around the small video
        showControls(controller);
        controller.findViewById(R.id.minimize_button).performClick();
        // The idle gives the overlay time to settle before its state and padding are read.
        AODAppDriver.idle(1000);
        assertTrue(overlay.isMinimizedState());
        // A left padding of 5 is the border the listener adds; a padding of 0 further down shows
        // that it was taken away again.
        assertEquals(5, dragView.getPaddingLeft());
        assertFalse(controller.isEnabled());

        // a tap on the small video maximizes it; the listener gives its controller back
        tap(overlay, dragView);
        AODAppDriver.idle(1000);
        assertFalse(overlay.isMinimizedState());
        assertEquals(0, dragView.getPaddingLeft());
        assertTrue(controller.isEnabled());

        // full screen asks for landscape, where the video is full screen and can't be minimized
        ImageButton fullScreen = controller.findViewById(R.id.fullscreen_stretch);
        // getCreatedFromResId tells which drawable resource the button shows: stretch before full
        // screen, shrink after it.
        assertEquals(R.drawable.ic_media_fullscreen_stretch, shadowOf(fullScreen.getDrawable()).getCreatedFromResId());
        fullScreen.performClick();
        // The click only requests landscape: Robolectric does not rotate, so the test switches the
        // qualifiers and sends the configuration change itself, and only after that is the video
        // full screen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        main.onConfigurationChanged(main.getResources().getConfiguration());
        assertTrue(video.isFullScreen());
        assertEquals(R.drawable.ic_media_fullscreen_shrink, shadowOf(fullScreen.getDrawable()).getCreatedFromResId());
        // The idle comes before showControls, which clicks only when the pause button does not
        // show.
        AODAppDriver.idle(3500);
        showControls(controller);
        // GONE, not just disabled: in landscape the minimize button is taken out of the controls.
        assertEquals(View.GONE, controller.findViewById(R.id.minimize_button).getVisibility());
    }
}
