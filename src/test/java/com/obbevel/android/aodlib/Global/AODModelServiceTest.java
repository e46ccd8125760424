package com.obbevel.android.aodlib.Global;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.request.StringRequest;
import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Managers.AODAuthenticationManager;
import com.obbevel.android.aodlib.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The signing of requests: the sign-in service's bearer token as it is, and over it the stored
 * BSPAuth token of the email login, the request's own headers kept.
 */
@RunWith(RobolectricTestRunner.class)
public class AODModelServiceTest {

    @After
    public void tearDown() {
        AODAppDriver.reset(null);
    }

    private static Request<String> request() {
        Request<String> request = new StringRequest(AODApplication.JSON_FILE_URL, null, null);
        request.setHeaders(new HashMap<>(Map.of("Aod-Os", "android")));
        return request;
    }

    @Test
    public void requestsCarryTheBearerTokenAndTheStoredTokenOverIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AODModelService service = AODModelService.getInstance(app);
        service.setAuthenticationServiceType(R.string.authentication_service_facebook);
        AODAuthenticationManager manager = AODAuthenticationManager.getInstance(app);
        manager.exchangeToken("facebook", null);

        Request<String> plain = request();
        service.addNetworkRequestToQueue(plain, app);
        assertEquals(Map.of("Aod-Os", "android"), plain.getHeaders());

        Request<String> bearer = request();
        manager.signURLRequest(app, bearer);
        assertEquals(Map.of("Aod-Os", "android", "Authorization", "test"), bearer.getHeaders());

        app.getSharedPreferences(AODApplication.getAccountType(), 0).edit().putString("BSPAuth", "BSPAuth t1").commit();
        Request<String> both = request();
        manager.signURLRequest(app, both);
        assertEquals(Map.of("Aod-Os", "android", "Authorization", "BSPAuth t1"), both.getHeaders());
    }
}
