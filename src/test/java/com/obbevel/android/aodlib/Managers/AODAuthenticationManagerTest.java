package com.obbevel.android.aodlib.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODContentActivity;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.aodserver.AODContentServer;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * J13: sign-in services chosen as AODApplication.initializeAuthenticationManager does for an
 * auth_service value (the service type, then the manager), with the search of the account page
 * as the request to sign.
 */
@RunWith(RobolectricTestRunner.class)
public class AODAuthenticationManagerTest {

    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    /** Starts the app with the service, and taps the search of the account page. */
    private AODContentActivity searchWith(int serviceType) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AODModelService.getInstance(app).setAuthenticationServiceType(serviceType);
        AODAuthenticationManager.getInstance(app);
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        AODAppDriver.tapTab(main, 5);
        AODAppDriver.view(main, "accountSearch").performClick();
        AODContentActivity page = AODAppDriver.startNext(main, AODContentActivity.class);
        AODAppDriver.view(page, "accountSearchGo").performClick();
        AODAppDriver.idle(1000);
        return page;
    }

    @Test
    public void facebookLoginSendsTheRequestsHeldForIt() throws Exception {
        AODContentActivity page = searchWith(R.string.authentication_service_facebook);
        assertNull(page.getRootView().findViewWithTag("accountListPage"));

        // the SDK's login activity, and its answer as the SDK returns it (the profile of the
        // token is in the SDK's cache, so nothing goes to Facebook)
        ShadowActivity.IntentForResult login = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        Object request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "42",
                Arrays.asList("public_profile", "email"), null, AccessTokenSource.WEB_VIEW, null, null, null);
        ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.internal.ProfileInformationCache"), "putProfileInformation",
                ClassParameter.from(String.class, "fb-token"), ClassParameter.from(JSONObject.class, new JSONObject("{\"id\": \"42\"}")));
        Object result = ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.login.LoginClient$Result"), "createTokenResult",
                ClassParameter.from(Class.forName("com.facebook.login.LoginClient$Request"), request),
                ClassParameter.from(AccessToken.class, token));
        shadowOf(page).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result));
        AODAppDriver.idle(1000);

        assertEquals("{\"facebookToken\":\"fb-token\"}", page.getSharedPreferences(AODApplication.getAccountType(), 0).getString("facebook", null));
        assertEquals("Topics", AODAppDriver.text(AODAppDriver.view(page, "accountListPage"), "accountListHeading"));
    }

    @Test
    public void gigyaWithoutItsModuleHoldsTheRequests() throws Exception {
        AODContentActivity page = searchWith(R.string.authentication_service_gigya);

        assertNotNull(AODModelService.getInstance(page).getAuthenticationManager());
        assertNull(AODModelService.getInstance(page).getAODSupportClass("AODGigyaSupportManager"));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertNull(page.getRootView().findViewWithTag("accountListPage"));
    }
}
