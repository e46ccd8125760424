// Stand-in for the Gigya support module (Gigya is a sign-in service), which AODApplication loads by name:
// its login is a plain dialog on the current activity with an email field, Sign in and Cancel. Sign in hands
// the delegate that account as JSON; Cancel hands nothing.
package com.obbevel.android.aod_support_gigya_authentication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Interfaces.AODGigyaSupportImplementation;
import com.obbevel.android.aodlib.Managers.AODAuthenticationManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AODGigyaSupportManager implements AODGigyaSupportImplementation {

    private Context mContext;
    private AODAuthenticationManager mDelegate;

    @Override
    public void initialize(Context applicationContext, Context activity, String gigyaAPIKey, AODAuthenticationManager delegate) {
        mContext = applicationContext;
        mDelegate = delegate;
    }

    @Override
    public void presentLogin() {
        Context activity = AODModelService.getInstance(mContext).getCurrentActivity();
        final EditText email = new EditText(activity);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        new AlertDialog.Builder(activity)
                .setTitle("Sign in with Gigya")
                .setView(email)
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            mDelegate.exchangeToken("gigya", new JSONObject().put("email", email.getText().toString()));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
