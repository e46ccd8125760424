/*
 * Runs an e-mail and password sign-in form inflated from XML. onFinishInflate wires the sign-in
 * button and hides the spinner. Pressing the button posts both fields as a multipart request
 * through the AODModelService queue, then disables the button and shows the spinner. On a
 * "success" status the token is stored in the account-type SharedPreferences and the activity is
 * finished; other outcomes show a toast, and every response or error re-enables the form. The
 * AODView methods are stubs that hold no data or style.
 */
package com.obbevel.android.aodlib.Views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.SimpleMultiPartRequest;
import com.facebook.FacebookSdk;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * AODLoginLayout is a login form that posts the entered e-mail and password and
 * stores the returned auth token.
 */
public class AODLoginLayout extends RelativeLayout implements AODView {
  /**
   * Disabled from onLoginStart until onLoginEnd, so only one sign-in request is started at a time.
   */
  private Button mSignInBtn;
  private ProgressBar mSpinner;

  public AODLoginLayout(Context context) {
    super(context);
  }

  public AODLoginLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    mSignInBtn = (Button) findViewById(R.id.sign_in_button);
    mSignInBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        signIn();
      }
    });
    mSpinner = (ProgressBar) findViewById(R.id.login_spinner);
    mSpinner.setVisibility(GONE);
  }

  /**
   * The AODView methods from here on store nothing. They return null, false or an empty margin
   * array.
   */
  @Override
  public void setAODData(HashMap<String, Object> data) {
  }

  @Override
  public void setAODStyle(AODStyle style) {

  }

  @Override
  public AODStyle.AODFrame getAODFrame() {
    return null;
  }

  @Override
  public void setAODFrame(AODStyle.AODFrame frame) {

  }

  @Override
  public int[] getMargin() {
    return new int[0];
  }

  @Override
  public void setMargin(int[] margins) {

  }

  @Override
  public AODStyle.AODShadow getAODShadow() {
    return null;
  }

  @Override
  public void setAODShadow(AODStyle.AODShadow shadow) {

  }

  @Override
  public AODStyle.AODBorder getAODBorder() {
    return null;
  }

  @Override
  public void setAODBorder(AODStyle.AODBorder border) {

  }

  @Override
  public AODViewState getAODViewState() {
    return null;
  }

  @Override
  public AODViewState saveAODViewState() {
    return null;
  }

  @Override
  public void restoreAODViewState(AODViewState viewState) {

  }

  @Override
  public void registerStyleToAODView(AODStyle style) {

  }

  @Override
  public List<AODStyle> getRegisteredAODStyles() {
    return null;
  }

  @Override
  public AODStyle getValidStyle() {
    return null;
  }

  @Override
  public AODStyle getCurrentStyle() {
    return null;
  }

  @Override
  public void setCurrentStyle(AODStyle style) {

  }

  @Override
  public boolean setStylesIfCached() {
    return false;
  }

  @Override
  public void onModelDataUpdated(HashMap<String, Object> data) {

  }

  @Override
  public void resetData() {
  }

  private void signIn() {
    // The login URL is the application's domain followed by the fixed path /aod/ubik/login.
    Uri.Builder builder = Uri.parse(AODApplication.APP_DOMAIN +  "/aod/ubik/login").buildUpon();
    String url = builder.build().toString();

    SimpleMultiPartRequest smr = new SimpleMultiPartRequest(Request.Method.POST, url, new com
        .android.volley.Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        try {
          JSONObject jObj = new JSONObject(response);
          // optString returns an empty string for a missing key, so a reply without "status" is
          // treated as a failure.
          if (jObj.optString("status").equals("success")) {
            String token = jObj.optString("BSPAuth");
            SharedPreferences.Editor editor = getContext().getSharedPreferences(AODApplication
                .getAccountType(), Context.MODE_PRIVATE).edit();
            // The value is stored as "BSPAuth " followed by the token, under the key "BSPAuth".
            editor.putString("BSPAuth", "BSPAuth " + token);
            editor.apply();
            ((Activity) getContext()).finish();
          } else {
            // If the reply has no "message", the toast says "login failed".
            String errorMsg = jObj.optString("message", "login failed");
            Toast.makeText(FacebookSdk.getApplicationContext(), errorMsg,
                Toast.LENGTH_SHORT).show();
          }
        } catch (JSONException e) {
          Toast.makeText(FacebookSdk.getApplicationContext(), "Json error: " + e.getMessage(),
              Toast.LENGTH_SHORT).show();
        }
        // Runs after every response that reaches this listener, whether it succeeded, failed or
        // did not parse. The network-error path does not run it.
        AODModelService.getInstance(getContext()).setShouldExecutePotentialPendingAction(true);
        onLoginEnd();
      }
    }, new com.android.volley.Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        // Network and HTTP errors show the error's message and restore the form.
        Toast.makeText(FacebookSdk.getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).
            show();
        onLoginEnd();
      }
    });

    // The field values are read when the button is pressed, not when the form is inflated.
    EditText emailInputView = (EditText) findViewById(R.id.email_input);
    EditText passwordInputView = (EditText) findViewById(R.id.password_input);

    smr.addStringParam("email", emailInputView.getText().toString());
    smr.addStringParam("password", passwordInputView.getText().toString());

    AODModelService.getInstance(getContext()).addNetworkRequestToQueue(smr, FacebookSdk
        .getApplicationContext());

    // The button stays disabled and the spinner visible until one of the listeners calls
    // onLoginEnd.
    onLoginStart();
  }

  private void onLoginStart() {
    mSignInBtn.setEnabled(false);
    mSpinner.setVisibility(VISIBLE);
  }

  private void onLoginEnd() {
    mSignInBtn.setEnabled(true);
    mSpinner.setVisibility(GONE);
  }

}
