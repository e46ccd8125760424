/*
 * Drives the app from the account tab (tab index 5) to its sign-in page and checks both ways a
 * form submission can end. A correct sign-in must finish the page and store a token under the
 * "BSPAuth" key of the account-type preferences. It must also make the favorites list on the main
 * screen show items that the server returns only to that token. A wrong password must leave the
 * page open and ready again, with nothing stored. Each test starts its own server and keeps it in
 * mServer so that tearDown can reset it.
 */
package com.obbevel.android.aodlib.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obbevel.android.aodlib.AODAccountDriver;
import com.obbevel.android.aodlib.AODAppDriver;
import com.obbevel.android.aodlib.Activities.AODContentActivity;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.aodserver.AODContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The login form of an AuthenticationLoginView page, opened from the account page for the
 * favorites (signInPage, served by the content server stand-in with users.json).
 */
@RunWith(RobolectricTestRunner.class)
public class AODLoginLayoutTest {

    /**
     * Set inside each test, not in a setup method, so it stays null if a test fails before
     * startServer returns.
     */
    private AODContentServer mServer;

    @After
    public void tearDown() {
        AODAppDriver.reset(mServer);
    }

    /**
     * Taps the account tab's sign-in row and returns the activity it started. The title check
     * makes a wrong page fail here rather than in the later field lookups.
     */
    private AODContentActivity openSignInPage(AODMainActivity main) throws InterruptedException {
        AODAppDriver.view(main, "accountSignIn").performClick();
        AODContentActivity page = AODAppDriver.startNext(main, AODContentActivity.class);
        assertEquals("Sign in to see your favorites", AODAppDriver.text(page.getWindow().getDecorView(), "signInTitle"));
        return page;
    }

    /**
     * Reads the token from the same place the app stores it: the preferences named by the account
     * type, opened with mode 0 (private), under the key "BSPAuth". Null means nothing was saved.
     */
    private static String storedToken(AODMainActivity main) {
        return main.getSharedPreferences(AODApplication.getAccountType(), 0).getString("BSPAuth", null);
    }

    @Test
    public void signingInStoresTheTokenAndReplaysTheFavoritesWithIt() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        AODAppDriver.tapTab(main, 5);
        AODContentActivity page = openSignInPage(main);
        // the email field, the password field and the button stack, none over another
        View email = page.findViewById(R.id.email_input), password = page.findViewById(R.id.password_input);
        // Layout check: the email field was measured to a positive height and ends at or above the
        // top of the password field.
        assertTrue(email.getHeight() > 0 && email.getBottom() <= password.getTop());
        assertTrue(password.getBottom() <= page.findViewById(R.id.sign_in_button).getTop());

        AODAccountDriver.signIn(page, AODAccountDriver.EMAIL, AODAccountDriver.PASSWORD);
        // A successful sign-in closes the page by itself. The stored value must be "BSPAuth "
        // followed by 36 characters made of hex digits and dashes.
        assertTrue(page.isFinishing());
        assertTrue(storedToken(main).matches("BSPAuth [0-9a-f-]{36}"));

        // back on the main screen, the tapped favorites come, with the user's own items, which
        // the server sends only to the token
        AODAccountDriver.resume(main);
        View favorites = AODAppDriver.view(main, "accountListPage");
        assertEquals("Your favorites", AODAppDriver.text(favorites, "accountListHeading"));
        assertEquals("Article 2: science news", AODAppDriver.text(favorites, "accountRowTitle"));
    }

    @Test
    public void anEmptyOrWrongFieldShowsTheServersMessageAndStays() throws Exception {
        mServer = AODAppDriver.startServer();
        AODMainActivity main = AODAppDriver.startApp();
        AODAppDriver.tapTab(main, 5);
        AODContentActivity page = openSignInPage(main);

        // An empty password counts as a wrong field, and the server's answer appears as a toast.
        AODAccountDriver.signIn(page, AODAccountDriver.EMAIL, "");

        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        // After the failure the form must be usable again, with the button re-enabled and the
        // spinner gone, so a second attempt is possible.
        assertTrue(page.findViewById(R.id.sign_in_button).isEnabled());
        assertEquals(View.GONE, page.findViewById(R.id.login_spinner).getVisibility());
        assertNull(storedToken(main));
    }
}
