/*
 * Drives the button actions of the account page under Robolectric. startApp serves the config,
 * starts the app and taps the tab at index 5. open clicks a tagged button and returns the
 * AODContentActivity that the click started. Signing in goes through AODAccountDriver on that
 * page, after which the main activity is resumed so that it reloads. The share tests register apps
 * with the shadow package manager, and bottom sheet rows are read and tapped through
 * AODAccountDriver. The rule tests after the divider call AODViewUtil directly on a bare Activity,
 * and the submit test reads what the content server recorded.
 */
package com.obbevel.android.aodlib.Global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.cocosw.bottomsheet.BottomSheet;
import com.obbevel.android.aodlib.AODAccountDriver;
import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODContentActivity;
import com.obbevel.android.aodlib.Activities.AODLoginActivity;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodserver.AODContentServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Button actions (close, signOut, search, swapVideo), share and the action sheet with the
 * dataPost actions, from the account page of the served config; then the rules of the share
 * target list, the action sheet and the submitted form fields.
 */
@RunWith(RobolectricTestRunner.class)
public class AODViewUtilTest {

    /**
     * Set by startApp or by the submit test and released in tearDown.
     */
    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    /**
     * The tab at index 5 holds the account page of the served config.
     */
    private AODMainActivity startApp() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        AODAppDriver.tapTab(main, 5);
        return main;
    }

    private static AODContentActivity open(AODMainActivity main, String button) throws InterruptedException {
        AODAppDriver.view(main, button).performClick();
        return AODAppDriver.startNext(main, AODContentActivity.class);
    }

    /**
     * Signs in on the page that accountSignIn opens, then resumes the main activity so the account
     * page reloads with the token.
     */
    private static void signIn(AODMainActivity main) throws InterruptedException {
        AODAccountDriver.signIn(open(main, "accountSignIn"), AODAccountDriver.EMAIL, AODAccountDriver.PASSWORD);
        AODAccountDriver.resume(main);
    }

    /**
     * The stored login token, read from the account type's preferences; null when signed out.
     */
    private static String token() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AODApplication.getAccountType(), 0).getString("BSPAuth", null);
    }

    /** Rows of the account page's favorites list. */
    private static int favoriteRows(AODMainActivity main) {
        // Counts the list's child views, which are the rows laid out on the page.
        return ((ListView) AODAppDriver.view(main, "accountListchild")).getChildCount();
    }

    /**
     * A minimal installed app: the activity name is the package plus ".Main", which the tests
     * expect in the started component, and the label is the text of the sheet row.
     */
    private static ResolveInfo app(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        return info;
    }

    /**
     * Each app resolves only for the intent given here, so the same app can be installed for
     * several intents by separate calls.
     */
    private static void install(Intent intent, ResolveInfo... apps) {
        for (ResolveInfo app : apps) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
        }
    }

    @Test
    public void closeFinishesThePage() throws Exception {
        AODContentActivity page = open(startApp(), "accountSignIn");

        AODAppDriver.view(page, "signInClose").performClick();

        // The close action ends the page it is on, with no other activity started.
        assertTrue(page.isFinishing());
    }

    @Test
    public void signOutRemovesTheTokenAndRefreshesTheFavorites() throws Exception {
        AODMainActivity main = startApp();
        signIn(main);
        // Signed in, the favorites list shows one row.
        assertEquals(1, favoriteRows(main));

        AODAppDriver.view(main, "accountSignOut").performClick();
        AODAppDriver.idle(1000);

        // Signing out clears the stored token, and the reloaded list is empty.
        assertNull(token());
        assertEquals(0, favoriteRows(main));
    }

    @Test
    public void searchShowsTheMatchingItems() throws Exception {
        AODContentActivity page = open(startApp(), "accountSearch");

        AODAppDriver.view(page, "accountSearchGo").performClick();
        AODAppDriver.idle(1000);

        View results = AODAppDriver.view(page, "accountListPage");
        assertEquals("Topics", AODAppDriver.text(results, "accountListHeading"));
        ListView rows = (ListView) results.findViewWithTag("accountListchild");
        // The adapter holds two matches; the row titles are checked in the order the server
        // returned them.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Science news", AODAppDriver.text(rows.getChildAt(0), "accountRowTitle"));
        assertEquals("Science fiction", AODAppDriver.text(rows.getChildAt(1), "accountRowTitle"));
        // The row has been laid out with a nonzero width, not just created.
        assertTrue(rows.getChildAt(0).findViewWithTag("accountRow").getWidth() > 0);
        // the input shows the text the search sent
        assertEquals("science", AODAppDriver.text(page.getRootView(), "accountSearchTerm"));
    }

    @Test
    public void shareListsTheSendAppsAndHandsTheTextToTheTappedOne() throws Exception {
        AODMainActivity main = startApp();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // All three apps answer a generic send; only Mail also answers a mailto send below.
        install(new Intent(Intent.ACTION_SEND).setType("*/*"), app("com.example.mail", "Mail"),
                app("com.facebook.katana", "Facebook"), app("com.example.notes", "Notes"));
        install(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), app("com.example.mail", "Mail"));
        // The shared text: a line, the config link on the app domain, and a closing newline.
        String text = "Reading the news\n" + AODApplication.APP_DOMAIN + "/config?app=main\n";

        AODAppDriver.view(main, "accountShare").performClick();
        AODAppDriver.idle(300);
        // The sheet lists the send apps in the order they were installed.
        assertEquals(Arrays.asList("Mail", "Facebook", "Notes"), AODAccountDriver.sheetRows());
        AODAccountDriver.tapSheetRow("Mail");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.mail.Main", mail.getComponent().getClassName());
        // Mail, which also handles mailto, gets the mailto data; Notes, with no such handler, gets
        // none but the same text.
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));

        AODAppDriver.view(main, "accountShare").performClick();
        AODAppDriver.idle(300);
        AODAccountDriver.tapSheetRow("Notes");
        Intent notes = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.notes.Main", notes.getComponent().getClassName());
        assertNull(notes.getData());
        assertEquals(text, notes.getStringExtra(Intent.EXTRA_TEXT));

        // the Facebook app gets the link through the SDK's share dialog (its web fallback)
        AODAppDriver.view(main, "accountShare").performClick();
        AODAppDriver.idle(300);
        AODAccountDriver.tapSheetRow("Facebook");
        ShadowActivity.IntentForResult facebook = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", facebook.intent.getComponent().getClassName());
        // The share dialog starts the SDK's activity for a result, with this request code, the
        // feed action, and the link in its method arguments.
        assertEquals(64207, facebook.requestCode);
        assertEquals("feed", facebook.intent.getStringExtra("com.facebook.platform.protocol.PROTOCOL_ACTION"));
        assertTrue(facebook.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").toString()
                .contains("link=" + AODApplication.APP_DOMAIN + "/config?app=main"));
    }

    @Test
    public void anUnauthorizedActionAsksForLoginAndIsReplayedWithTheToken() throws Exception {
        AODMainActivity main = startApp();

        AODAppDriver.view(main, "accountMore").performClick();
        AODAppDriver.idle(300);
        // The more button opens a sheet of the page's two dataPost actions.
        assertEquals(Arrays.asList("Add to favorites", "Remove from favorites"), AODAccountDriver.sheetRows());
        AODAccountDriver.tapSheetRow("Add to favorites");
        // Without a token the add action is unauthorized, so the login activity opens instead.
        AODLoginActivity login = AODAppDriver.startNext(main, AODLoginActivity.class);
        AODAccountDriver.signIn(login, AODAccountDriver.EMAIL, AODAccountDriver.PASSWORD);
        // A successful login ends the login activity; resuming the main activity replays the add
        // with the token, which the Success toast confirms.
        assertTrue(login.isFinishing());
        AODAccountDriver.resume(main);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());

        // signed in, the removal goes straight through (a DELETE with its JSON body)
        AODAppDriver.view(main, "accountMore").performClick();
        AODAppDriver.idle(300);
        AODAccountDriver.tapSheetRow("Remove from favorites");
        // A second toast and no new activity: signed in, the removal is sent straight away.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Read back with the token, the favorites keep Article 1 and no longer hold Article 2.
        String favorites = get("/config?app=main&dataKey=favorites", token());
        assertTrue(favorites.contains("Article 1"));
        assertTrue(!favorites.contains("Article 2"));
    }

    /** The content server's answer to a GET sent with the Authorization header. */
    private String get(String path, String authorization) throws Exception {
        // The app domain points at the content server in these tests, so this reads the server's
        // own state, not the app's.
        HttpURLConnection connection = (HttpURLConnection) new URL(AODApplication.APP_DOMAIN + path).openConnection();
        connection.setRequestProperty("Authorization", authorization);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    //////////////// rules ////////////////

    @Test
    public void shareTypesListTheSmsAppsThenTheDialersAndADialerCallsTheNumber() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The sms app answers a view of sms: and the dialer answers a dial; the two kinds of share
        // need different intents.
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")), app("com.example.sms", "Messages"));
        install(new Intent(Intent.ACTION_DIAL), app("com.example.dialer", "Phone"));
        JSONObject share = new JSONObject("{\"types\": [\"sms\", \"phone\"], \"sms.body\": \"Hello\", \"phone.num\": \"5550100\"}");

        AODViewUtil.getShareActions(new BottomSheet.Builder(activity), share, activity).show();
        AODAppDriver.idle(100);
        // The rows follow the order of the "types" array: sms first, then phone.
        assertEquals(Arrays.asList("Messages", "Phone"), AODAccountDriver.sheetRows());
        AODAccountDriver.tapSheetRow("Phone");

        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("com.example.dialer.Main", dial.getComponent().getClassName());
        // The dial carries "phone.num" behind tel:.
        assertEquals(Uri.parse("tel:5550100"), dial.getData());
    }

    @Test
    public void aSingleShareAppStartsAtOnceAndNoneIsReported() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")), app("com.example.sms", "Messages"));

        // With one usable app the share starts it at once and returns no sheet; "sms.body" goes
        // into the sms_body extra.
        assertNull(AODViewUtil.getShareActions(new BottomSheet.Builder(activity),
                new JSONObject("{\"types\": [\"sms\"], \"sms.body\": \"Hello\"}"), activity));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("sms:"), sms.getData());
        assertEquals("Hello", sms.getStringExtra("sms_body"));

        // No dialer is installed in this test, so nothing starts and an alert reports the missing
        // app.
        assertNull(AODViewUtil.getShareActions(new BottomSheet.Builder(activity), new JSONObject("{\"types\": [\"phone\"]}"), activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("App missing", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void anEmptyActionListShowsNoSheet() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // With an empty action array no sheet is built, and an alert reports it instead.
        assertNull(AODViewUtil.getBottomActionSheet(new BottomSheet.Builder(activity), new JSONArray(), activity));
        assertEquals("No action available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void submitSendsTheFieldsOfEveryItemToItsDataKey() throws Exception {
        mServer = AODAppDriver.startServer();
        // Each item pairs a "name.field" key, naming a form field, with "name.text" or
        // "name.value", which gives its value. A field with no value is sent as empty,
        // "other.text" has no field and is skipped, and "a.b.field" yields nothing, as the
        // expected map shows.
        AODModel form = new AODModel(new JSONObject("{\"viewKey\": \"form\", \"dataKey\": \"survey\", \"form.items\": ["
                + "{\"mail.field\": \"user_mail\", \"mail.text\": \"a@b.c\", \"photo.field\": \"photo\", \"photo.value\": \"content://p/1\","
                + " \"note.field\": \"note\", \"other.text\": \"not a field\", \"a.b.field\": \"deep\"},"
                + "{\"age.field\": \"age\", \"age.text\": \"30\"}]}"), AODModelService.getInstance(RuntimeEnvironment.getApplication()));

        // The call returns true once the submission is sent; the fields reach the server only
        // after idling.
        assertTrue(AODViewUtil.performSubmitAction(new JSONObject(), form, new View(RuntimeEnvironment.getApplication())));
        AODAppDriver.idle(1000);

        // The server keys submissions by the model's dataKey, here survey.
        Map<String, String> fields = mServer.formSubmissions.get("survey");
        assertNotNull(fields);
        assertEquals(Map.of("user_mail", "a@b.c", "photo", "content://p/1", "note", "", "age", "30"), fields);
        assertEquals("sent", ShadowToast.getTextOfLatestToast());
    }
}
