package com.obbevel.android.aodlib.Helpers;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Link movement for the app's html text: a tapped link opens as usual, and a link that no app on
 * the device can open tells the user so instead of ending the app.
 */
public class AODLinkMovementMethod extends LinkMovementMethod {
    private static final String LOG_TAG = AODLinkMovementMethod.class.getSimpleName();
    private static AODLinkMovementMethod sInstance;

    public static AODLinkMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new AODLinkMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "no app can open this link", e);
            Toast.makeText(widget.getContext(), "No app on this device can open this link", Toast.LENGTH_SHORT).show();
            return true;
        }
    }
}
