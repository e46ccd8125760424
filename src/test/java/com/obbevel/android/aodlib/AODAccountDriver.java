/*
 * Account-test helpers that act on views directly: they fill in and submit the login form, bring
 * an activity back to the front through its Robolectric controller, and read or tap rows of the
 * latest dialog. Every step that can start work then idles the main looper for 1000 ms through
 * AODAppDriver, so answers and posted callbacks land before the test checks.
 */
package com.obbevel.android.aodlib;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The user's steps of the account tests, beside AODAppDriver: filling in the login form, coming
 * back to an activity, and the rows of the bottom sheet on screen.
 */
public final class AODAccountDriver {

    public static final String EMAIL = "reader@example.com";
    public static final String PASSWORD = "reading-is-fun";

    private AODAccountDriver() {
    }

    /** Types into the aod_login form of the activity and taps its sign-in button. */
    public static void signIn(Activity activity, String email, String password) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.email_input)).setText(email);
        ((TextView) activity.findViewById(R.id.password_input)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        // The click starts the sign-in, and one second of looper time lets its request and answer
        // run.
        AODAppDriver.idle(1000);
    }

    /** The activity comes to the front again, as when the one it started finishes. */
    public static void resume(Activity activity) throws InterruptedException {
        // The shadow keeps the ActivityController that built the activity in a private field, and
        // reflection reads it so the lifecycle can be stepped.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        // Pause, stop, restart, resume is the order the system uses when an activity returns;
        // calling resume alone would skip onRestart and onStart.
        controller.pause().stop().restart().resume();
        AODAppDriver.idle(1000);
    }

    /** The labels of the rows of the dialog shown last (a bottom sheet). */
    public static List<String> sheetRows() {
        // Only the rows currently laid out as children are read, so rows scrolled out of view are
        // not listed.
        AdapterView<?> rows = rowsOf(ShadowDialog.getLatestDialog());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            labels.add(texts(rows.getChildAt(i)));
        }
        return labels;
    }

    /** Taps the row with the label in the dialog shown last. */
    public static void tapSheetRow(String label) throws InterruptedException {
        AdapterView<?> rows = rowsOf(ShadowDialog.getLatestDialog());
        // The label must be present. Its index among the children is used as the adapter position,
        // which matches only while the list sits at its first row.
        int position = sheetRows().indexOf(label);
        // performItemClick calls the AdapterView's item click listener with the row, its position
        // and its id, as a tap would.
        rows.performItemClick(rows.getChildAt(position), position, rows.getAdapter().getItemId(position));
        AODAppDriver.idle(1000);
    }

    /**
     * Fails the test when no dialog has been shown or its window holds no AdapterView; the first
     * AdapterView found depth-first is used.
     */
    private static AdapterView<?> rowsOf(Dialog dialog) {
        assertNotNull("no dialog shown", dialog);
        AdapterView<?> rows = find(dialog.getWindow().getDecorView(), AdapterView.class);
        assertNotNull("the dialog has no rows", rows);
        return rows;
    }

    /**
     * Depth-first, pre-order search: the view itself, then each child's subtree in order. The
     * first match wins, a view that is not a ViewGroup ends the loop at once, and null means no
     * match.
     */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String texts(View view) {
        TextView text = find(view, TextView.class);
        // A row with no TextView reads as an empty label.
        return text == null ? "" : text.getText().toString();
    }
}
