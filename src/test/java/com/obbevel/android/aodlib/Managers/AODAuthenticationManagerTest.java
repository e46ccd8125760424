package com.obbevel.android.aodlib.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcelable;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.obbevel.android.aodlib.AODAccountDriver;
import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODContentActivity;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODMainApplication;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * J13: sign-in services, Facebook chosen as AODApplication.initializeAuthenticationManager does for
 * an auth_service value (the service type, then the manager), Gigya by the app's own settings, with
 * the search of the account page as the request to sign.
 */
@RunWith(RobolectricTestRunner.class)
public class AODAuthenticationManagerTest {

    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    /** Starts the app, and taps the search of the account page. */
    private AODContentActivity search() throws Exception {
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
        Application app = RuntimeEnvironment.getApplication();
        AODModelService.getInstance(app).setAuthenticationServiceType(R.string.authentication_service_facebook);
        AODAuthenticationManager.getInstance(app);
        AODContentActivity page = search();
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

    /** The app with auth_service "gigya" and a gigya_key among its settings, as settings.xml would give them. */
    public static class GigyaApplication extends AODMainApplication {
        private Resources mResources;

        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            if (mResources == null) {
                mResources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String pkg) {
                        return name.equals("auth_service") || name.equals("gigya_key")
                                ? R.string.authentication_service_gigya : super.getIdentifier(name, type, pkg);
                    }
                };
            }
            return mResources;
        }
    }

    @Test
    @Config(application = GigyaApplication.class)
    public void gigyaSignInFromTheStartSendsTheRequestsHeldForIt() throws Exception {
        AODContentActivity page = search();
        assertNull(page.getRootView().findViewWithTag("accountListPage"));

        // the module's sign-in on the page: an email, then Sign in
        AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(signIn).getView()).setText(AODAccountDriver.EMAIL);
        signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AODAppDriver.idle(1000);

        assertEquals("Topics", AODAppDriver.text(AODAppDriver.view(page, "accountListPage"), "accountListHeading"));
    }
}
