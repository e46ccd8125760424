/*
 * Unit tests of AODCustomMediaController that give it a stub Player with a fixed state. show()
 * builds a new controller on the application context, attaches the player and shows the
 * controller, so the player fields must be set before it runs. The tests then read the time texts,
 * the seek bar and the visibility of views by resource id.
 */
package com.obbevel.android.aodlib.Views;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the controller shows of its player: times, live streams and ads. */
@RunWith(RobolectricTestRunner.class)
public class AODCustomMediaControllerTest {

    /** A player at a fixed position. */
    private static class Player implements AODCustomMediaController.MediaPlayerControl {
        /**
         * Set by each test before show(); the remaining methods return constants, such as always
         * playing with 40% buffered.
         */
        int duration;
        int position;
        boolean live;
        boolean ad;

        public void start() { }
        public void replay() { }
        public void toggleFullScreen() { }
        public void pause() { }
        public int getDuration() { return duration; }
        public int getCurrentPosition() { return position; }
        public void seekTo(int pos) { position = pos; }
        public boolean isPlaying() { return true; }
        public boolean isRemotePlayerPlaying() { return false; }
        public boolean isCasting() { return false; }
        public boolean isComplete() { return false; }
        public boolean isFullScreen() { return false; }
        public int getBufferPercentage() { return 40; }
        public boolean canPause() { return true; }
        public boolean canSeekBackward() { return true; }
        public boolean canSeekForward() { return true; }
        public boolean isLive() { return live; }
        public void onMediaEnds() { }
        public boolean isClipAd() { return ad; }
        public JSONObject getShareInfo() { return null; }
    }

    /**
     * JUnit creates a new instance for each test, so each test starts from a new Player with
     * default fields.
     */
    private final Player mPlayer = new Player();
    private AODCustomMediaController mController;

    @After
    public void tearDown() {
        // No server is started in these tests, so reset gets null.
        AODAppDriver.reset(null);
    }

    private void show() {
        mController = new AODCustomMediaController(RuntimeEnvironment.getApplication());
        mController.setPlayer(mPlayer);
        mController.showController();
    }

    private String text(int id) {
        return ((TextView) mController.findViewById(id)).getText().toString();
    }

    @Test
    public void showsMinutesAndSecondsBelowAnHourAndHoursFromAnHourOn() {
        // 3725000 ms is 1 h 2 min 5 s, shown as "1:02:05". 65000 ms is 1 min 5 s, shown as
        // "01:05", with minutes padded below an hour.
        mPlayer.duration = 3725000;
        mPlayer.position = 65000;
        show();

        assertEquals("01:05", text(R.id.current_pos));
        assertEquals("1:02:05", text(R.id.total_duration));
        // the bar is in thousandths of the duration, the buffer in tenths of a percent
        SeekBar bar = mController.findViewById(R.id.seek_bar);
        // 65000 / 3725000 × 1000 is about 17.4, hence 17. A 40% buffer, counted in tenths of a
        // percent, gives 400.
        assertEquals(17, bar.getProgress());
        assertEquals(400, bar.getSecondaryProgress());
    }

    @Test
    public void aLiveStreamHasNoTimesAndAnAdCantBeScrubbed() {
        // Live sets the time texts to "Live" and "∞", and the ad flag puts the cover over the seek
        // bar.
        mPlayer.live = true;
        mPlayer.ad = true;
        show();

        assertEquals("Live", text(R.id.current_pos));
        assertEquals("∞", text(R.id.total_duration));
        assertEquals(View.VISIBLE, mController.findViewById(R.id.seek_bar_ad_cover).getVisibility());
        assertEquals(View.GONE, mController.findViewById(R.id.seek_bar).getVisibility());
        // The current position is hidden even though its text is set to "Live".
        assertEquals(View.GONE, mController.findViewById(R.id.current_pos).getVisibility());
    }
}
