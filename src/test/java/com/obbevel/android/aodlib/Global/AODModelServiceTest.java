/*
 * Checks how AODAuthenticationManager.signURLRequest adds an Authorization header. The test
 * selects Facebook sign-in, exchanges a Facebook token with the content server and idles so the
 * answer can arrive. It then compares three requests built by request(), each carrying only the
 * Aod-Os header: a request that is only queued, one signed with the exchanged token, and one
 * signed after a token has been stored in the account preferences.
 */
package com.obbevel.android.aodlib.Global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.request.StringRequest;
import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Managers.AODAuthenticationManager;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.aodserver.AODContentServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The signing of requests: the sign-in service's bearer token from the backend, and over it the
 * stored BSPAuth token of the email login, the request's own headers kept.
 */
@RunWith(RobolectricTestRunner.class)
public class AODModelServiceTest {

    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    /**
     * Wraps the immutable Map.of in a HashMap so that signing can add the Authorization header,
     * and gives each case its own fresh request.
     */
    private static Request<String> request() {
        Request<String> request = new StringRequest(AODApplication.JSON_FILE_URL, null, null);
        request.setHeaders(new HashMap<>(Map.of("Aod-Os", "android")));
        return request;
    }

    @Test
    public void requestsCarryTheBearerTokenAndTheStoredTokenOverIt() throws Exception {
        mServer = AODAppDriver.startServer();
        Application app = RuntimeEnvironment.getApplication();
        AODModelService service = AODModelService.getInstance(app);
        service.setAuthenticationServiceType(R.string.authentication_service_facebook);
        AODAuthenticationManager manager = AODAuthenticationManager.getInstance(app);
        manager.exchangeToken("facebook", new JSONObject().put("facebookToken", "fb-token"));
        AODAppDriver.idle(1000);

        Request<String> plain = request();
        // Queueing alone must not add any header; signing is a separate step.
        service.addNetworkRequestToQueue(plain, app);
        assertEquals(Map.of("Aod-Os", "android"), plain.getHeaders());

        Request<String> bearer = request();
        manager.signURLRequest(app, bearer);
        assertEquals("android", bearer.getHeaders().get("Aod-Os"));
        // The exchanged token follows "BSPAuth ": 36 characters of hex digits and dashes, the
        // layout of a UUID string.
        assertTrue(bearer.getHeaders().get("Authorization").matches("BSPAuth [0-9a-f-]{36}"));

        // A token stored under the key BSPAuth in the account type's preferences takes the place
        // of the exchanged bearer token, and the request's own header is still kept.
        app.getSharedPreferences(AODApplication.getAccountType(), 0).edit().putString("BSPAuth", "BSPAuth t1").commit();
        Request<String> both = request();
        manager.signURLRequest(app, both);
        assertEquals(Map.of("Aod-Os", "android", "Authorization", "BSPAuth t1"), both.getHeaders());
    }
}
