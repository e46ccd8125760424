/*
 * Sets the advertising id info on AODModelService and passes a URL through AODMediaInfo, checking
 * how getVideoUrl fills the ADVERTISING_ID and LIMIT_AD_TRACKING placeholders. With tracking
 * allowed, the id and "false" go in; with it limited, the id of zeros and "true" go in. Without
 * info the URL comes back unchanged, and a null URL comes back as "". tearDown passes null to
 * reset since no server is started here.
 */
package com.obbevel.android.aodlib.Interfaces;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Interfaces.AODVideoProtocol.AODMediaInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The advertising placeholders of a video url, filled from the advertising id info. */
@RunWith(RobolectricTestRunner.class)
public class AODVideoProtocolTest {

    private static final String URL = "http://localhost/clip.mp4?ad=ADVERTISING_ID&lat=LIMIT_AD_TRACKING";

    @After
    public void tearDown() {
        AODAppDriver.reset(null);
    }

    private static String videoUrl(AdvertisingIdClient.Info adInfo, String url) {
        // The info lives on the service singleton that getVideoUrl reads, so it is set before each
        // URL is built.
        AODModelService.getInstance(RuntimeEnvironment.getApplication()).setAdInfo(adInfo);
        AODMediaInfo mediaInfo = new AODMediaInfo();
        mediaInfo.setVideoUrl(url);
        return mediaInfo.getVideoUrl();
    }

    @Test
    public void fillsTheAdvertisingIdOrZerosWhenAdTrackingIsLimited() {
        assertEquals("http://localhost/clip.mp4?ad=4b1d-id&lat=false",
                videoUrl(new AdvertisingIdClient.Info("4b1d-id", false), URL));
        assertEquals("http://localhost/clip.mp4?ad=00000000-0000-0000-0000-000000000000&lat=true",
                videoUrl(new AdvertisingIdClient.Info("4b1d-id", true), URL));
    }

    @Test
    public void withoutAdInfoLeavesThePlaceholdersAndANullUrlIsEmpty() {
        assertEquals(URL, videoUrl(null, URL));
        assertEquals("", videoUrl(null, null));
    }
}
