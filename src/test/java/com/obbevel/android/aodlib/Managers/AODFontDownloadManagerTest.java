/*
 * Robolectric tests of AODFontDownloadManager against the running content server and app. setUp
 * starts the server, starts the app and taps tab 9, and tearDown resets the server. The first test
 * starts no download itself: it relies on startup and that tap having loaded the config and its
 * web font. It then checks that the font exists in three places: the app-private file,
 * AODStyleEngine.sFontMap and the label's typeface. The second test downloads a font the server
 * lacks and checks that the failure is logged, that nothing is stored, and that the config is
 * still applied.
 */
package com.obbevel.android.aodlib.Managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodserver.AODContentServer;

import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A "webfont(...)" font of the config is downloaded from the content server before the
 * config is applied, stored under its name and used by the text views that name it.
 */
@RunWith(RobolectricTestRunner.class)
public class AODFontDownloadManagerTest {

    /**
     * Set fresh in setUp for every test; tearDown hands the server back to AODAppDriver.reset.
     */
    private AODContentServer mServer;
    private AODMainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mServer = AODAppDriver.startServer();
        mMain = AODAppDriver.startApp();
        AODAppDriver.tapTab(mMain, 9);
    }

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    @Test
    public void theWebFontOfTheConfigIsDownloadedStoredAndUsedByItsLabel() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        byte[] served;
        // The expected bytes come from the server's own resource, the same file it serves, so the
        // check needs no copy of the font in the test.
        try (InputStream in = AODContentServer.class.getResourceAsStream("data/files/DejaVuSansMono.ttf")) {
            served = in.readAllBytes();
        }

        // The file is stored under the font name given in webfont(...), with no extension.
        assertArrayEquals(served, Files.readAllBytes(app.getFileStreamPath("DejaVuSansMono").toPath()));
        Typeface font = AODStyleEngine.sFontMap.get("DejaVuSansMono");
        assertNotNull(font);
        // assertSame requires the very Typeface held in the map, not merely an equal one.
        assertSame(font, ((TextView) AODAppDriver.view(mMain, "webFontCaption")).getTypeface());
    }

    @Test
    public void aFontTheServerLacksReachesTheErrorListenerAndTheConfigIsAppliedWithoutIt() throws Exception {
        // One LabelView whose font points at a file missing on the server; the viewKey "fontNote"
        // lets the wait below tell when this config has become the root model.
        JSONObject config = new JSONObject("{\"data\": {\"viewKey\": \"fontNote\", \"fontNote.text\": \"x\"}, \"views\": {\"fontNote\": "
                + "{\"type\": \"LabelView\", \"style\": {\"font\": \"webfont('" + AODApplication.APP_DOMAIN + "/files/Gone.ttf', Gone, 16)\"}}}}");

        new AODFontDownloadManager(mMain).downloadWebFonts(config, true);

        // the ready callback waits for the failed download too
        assertTrue(AODAppDriver.until(() -> AODModelService.getInstance(mMain).getRootModel().getViewKey().equals("fontNote")));
        // The first entry under the manager's tag must be the failure, carrying the VolleyError
        // whose response holds the 404.
        ShadowLog.LogItem failure = ShadowLog.getLogsForTag("AODFontDownloadManager").get(0);
        assertEquals("font downloading error", failure.msg);
        assertEquals(404, ((VolleyError) failure.throwable).networkResponse.statusCode);
        assertFalse(AODStyleEngine.sFontMap.containsKey("Gone"));
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("Gone").exists());
    }
}
