package com.obbevel.android.aodlib.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.ListView;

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
 * Sign-in services, Facebook chosen as AODApplication.initializeAuthenticationManager does for
 * an auth_service value (the service type, then the manager), with the search of the account page
 * as the request to sign, and Gigya by the app's own settings, with the account page's favorites.
 * The backend (the content server stand-in) exchanges the service's answer for its token.
 */
@RunWith(RobolectricTestRunner.class)
public class AODAuthenticationManagerTest {

    private AODContentServer mServer;
    private AODContentActivity mPage;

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

    /** With Facebook as the service, the search held for a login; the SDK's login activity it starts. */
    private ShadowActivity.IntentForResult facebookSearch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AODModelService.getInstance(app).setAuthenticationServiceType(R.string.authentication_service_facebook);
        AODAuthenticationManager.getInstance(app);
        mPage = search();
        assertNull(mPage.getRootView().findViewWithTag("accountListPage"));
        ShadowActivity.IntentForResult login = shadowOf(mPage).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        return login;
    }

    @Test
    public void facebookLoginSendsTheRequestsHeldForIt() throws Exception {
        ShadowActivity.IntentForResult login = facebookSearch();

        // the SDK's answer as it returns it (the profile of the token is in the SDK's cache, so
        // nothing goes to Facebook); the backend exchanges it for a token
        Object request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "42",
                Arrays.asList("public_profile", "email"), null, AccessTokenSource.WEB_VIEW, null, null, null);
        ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.internal.ProfileInformationCache"), "putProfileInformation",
                ClassParameter.from(String.class, "fb-token"), ClassParameter.from(JSONObject.class, new JSONObject("{\"id\": \"42\"}")));
        Object result = ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.login.LoginClient$Result"), "createTokenResult",
                ClassParameter.from(Class.forName("com.facebook.login.LoginClient$Request"), request),
                ClassParameter.from(AccessToken.class, token));
        shadowOf(mPage).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result));
        AODAppDriver.idle(1000);

        assertEquals("{\"facebookToken\":\"fb-token\"}", mPage.getSharedPreferences(AODApplication.getAccountType(), 0).getString("facebook", null));
        assertEquals("Topics", AODAppDriver.text(AODAppDriver.view(mPage, "accountListPage"), "accountListHeading"));
    }

    @Test
    public void googleWithoutPlayServicesIsReportedInANotification() {
        Application app = RuntimeEnvironment.getApplication();
        // a device with the Play Store but without Play services
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        AODModelService.getInstance(app).setAuthenticationServiceType(R.string.authentication_service_google);
        AODAuthenticationManager.getInstance(app);
        shadowOf(app.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aCancelledFacebookLoginIsAskedAgainByTheNextSignedRequest() throws Exception {
        ShadowActivity.IntentForResult login = facebookSearch();
        shadowOf(mPage).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        AODAppDriver.idle(1000);

        AODAppDriver.view(mPage, "accountSearchGo").performClick();
        AODAppDriver.idle(1000);

        assertEquals("com.facebook.FacebookActivity",
                shadowOf(mPage).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aStoredLoginThatTheBackendRefusesIsDroppedAndALoginIsAsked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a Facebook login stored by an earlier run that the backend no longer takes
        app.getSharedPreferences(AODApplication.getAccountType(), 0).edit().putString("facebook", "{\"facebookToken\":\"\"}").commit();
        AODModelService.getInstance(app).setAuthenticationServiceType(R.string.authentication_service_facebook);
        AODAuthenticationManager.getInstance(app);
        mPage = search();

        assertNull(app.getSharedPreferences(AODApplication.getAccountType(), 0).getString("facebook", null));
        assertEquals("com.facebook.FacebookActivity",
                shadowOf(mPage).getNextStartedActivityForResult().intent.getComponent().getClassName());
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

    /** A pull on the account page's favorites, held for a login, and the module's sign-in with the email. */
    private static AlertDialog gigyaSignIn(AODMainActivity main, String email) throws InterruptedException {
        AODAppDriver.pull(AODAppDriver.view(main, "accountList"));
        AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(signIn).getView()).setText(email);
        signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AODAppDriver.idle(1000);
        return signIn;
    }

    @Test
    @Config(application = GigyaApplication.class)
    public void gigyaSignInFromTheStartGetsTheTokenOfTheEmailForTheHeldRequest() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        AODAppDriver.tapTab(main, 5);

        // an empty email gets no token: nothing comes, and the next pull asks again
        AlertDialog refused = gigyaSignIn(main, "");
        assertEquals(0, ((ListView) AODAppDriver.view(main, "accountListchild")).getChildCount());
        assertNotSame(refused, gigyaSignIn(main, AODAccountDriver.EMAIL));

        // the user's own favorites, which the server sends only to that user's token
        assertEquals("Article 2: science news", AODAppDriver.text(AODAppDriver.view(main, "accountList"), "accountRowTitle"));
    }
}
