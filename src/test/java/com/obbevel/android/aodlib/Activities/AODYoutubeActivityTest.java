/*
 * Opens the app on the served config, switches to the tab at index 7, taps the item labelled
 * YouTube and takes the AODYoutubeActivity that the main activity started. It then reads the first
 * fragment of that activity's support fragment manager, which must be the YouTube player fragment,
 * and checks the video id that the player's TextView shows.
 */
package com.obbevel.android.aodlib.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Fragments.AODYoutubeVideoPlayerFragment;
import com.obbevel.android.aodserver.AODContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A YouTubeVideoView entry opens AODYoutubeActivity, whose player loads the entry's video id. */
@RunWith(RobolectricTestRunner.class)
public class AODYoutubeActivityTest {

    /**
     * Started by the test and handed to AODAppDriver.reset after it, so the next test starts
     * fresh.
     */
    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    @Test
    public void theYouTubeEntryOpensThePlayerOnItsVideo() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        // The served config places the YouTube entry on the tab at index 7.
        AODAppDriver.tapTab(main, 7);

        AODAppDriver.clickItem(main, "YouTube");
        AODYoutubeActivity youtube = AODAppDriver.startNext(main, AODYoutubeActivity.class);

        // The player is the only fragment the activity adds, so index 0 is used.
        Fragment player = youtube.getSupportFragmentManager().getFragments().get(0);
        assertTrue(player instanceof AODYoutubeVideoPlayerFragment);
        // the player (a stand-in) shows the id of the video it loaded
        assertEquals("aodDemoClip", ((TextView) player.getView()).getText().toString());
    }
}
