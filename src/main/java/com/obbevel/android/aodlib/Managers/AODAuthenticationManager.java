/*
 * Keeps one process-wide login state and attaches a bearer token to outgoing network requests.
 * signURLRequest either stamps the token on a request and hands it to AODModelService's network
 * queue, or parks it in mAuthQueue and calls requestBearerToken. requestBearerToken first replays
 * credentials saved in shared preferences, and otherwise starts the login of the configured
 * service type ("gigya", "facebook" or "google"). Credentials go through exchangeToken to the
 * backend; a successful answer sets mBearerToken and drains the parked requests back through
 * signURLRequest. mIsRequestingBearerToken is shared by these steps so that only one login runs at
 * a time.
 */
package com.obbevel.android.aodlib.Managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.SimpleMultiPartRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Interfaces.AODGigyaSupportImplementation;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AODAuthenticationManager {

    private static final String LOG_TAG = AODAuthenticationManager.class.getSimpleName();
    /**
     * Name of the shared-preferences file that holds saved sign-in credentials, one JSON string
     * per service-type key.
     */
    private static final String ACCOUNT_TYPE = "com.obbevel.android.aodlib";

    private Context mAppContext;
    /**
     * Read once at construction. It selects which SDK is set up and which login requestBearerToken
     * starts, and it is also the preferences key for saved credentials.
     */
    private String mServiceType;
    /**
     * Instance of the class loaded by name for the "gigya" type; it is only used when it
     * implements AODGigyaSupportImplementation.
     */
    private Object mGigyaObject;

    /**
     * Set when a login or exchange starts, so that a burst of unsigned requests triggers one login
     * instead of one per request.
     */
    private boolean mIsRequestingBearerToken;
    /**
     * Full Authorization header value including the "BSPAuth " prefix. It is null until an
     * exchange succeeds, and again after clearBearerToken.
     */
    private String mBearerToken;
    /**
     * Requests waiting for a token, each paired with a weak reference to the context that asked;
     * processAuthQueue drains them in arrival order.
     */
    private LinkedList<Pair> mAuthQueue = new LinkedList<>();

    // google SDK
    public static final int RC_SIGN_IN = 9001;
    /**
     * Built and connected only for the "google" type when Play services are available; otherwise
     * it stays null.
     */
    private GoogleApiClient mGoogleApiClient;



    /**
     * singleton
     */
    public static AODAuthenticationManager getInstance(Context context) {
        // Only an application context is accepted, so the manager is tied to the process rather
        // than to an activity. The single instance lives in AODModelService and is created on the
        // first call; any other context gets null, so callers must check the result.
        if (context instanceof AODApplication) {
            AODModelService model = AODModelService.getInstance(context);
            if (model.getAuthenticationManager() == null) {
                AODAuthenticationManager authenticationManager = new AODAuthenticationManager(context);
                model.setAuthenticationManager(authenticationManager);
            }
            return model.getAuthenticationManager();

        } else {
            Log.e(LOG_TAG, "Authentication manager can only be setup from AODActivities, and it must have authentication key");
            return null;
        }
    }



    /**
     * Keeps only the application context, then sets up the SDK that matches the service type. For
     * "gigya", a support class is looked up by name and built through its public no-argument
     * constructor; for "google", a sign-in client that requests the e-mail address is built.
     */
    private AODAuthenticationManager(Context context) {
        mAppContext = context.getApplicationContext();

        AODModelService model = AODModelService.getInstance(context);
        mServiceType = model.getAuthenticationServiceType();

        // initialize gigya sdk
        if (mServiceType.equals("gigya")) {
            // load the AODGigyaSupport class
            Class gigyaSupportClass = model.getAODSupportClass("AODGigyaSupportManager");
            // A null class leaves mGigyaObject null, so the gigya branch of requestBearerToken has
            // nothing to present.
            if (gigyaSupportClass != null) {
                try {
                    Constructor gigyaSupportConstructor = gigyaSupportClass.getConstructor();
                    mGigyaObject = gigyaSupportConstructor.newInstance();
                    // The support object receives both contexts, the authentication key from the
                    // model and this manager itself.
                    if (mGigyaObject instanceof AODGigyaSupportImplementation) {
                        AODGigyaSupportImplementation gigyaSupport = (AODGigyaSupportImplementation) mGigyaObject;
                        gigyaSupport.initialize(context, mAppContext, model.getGigyaAuthenticationKey(), this);
                    }
                } catch (InvocationTargetException e) {
                    // Reflection failures are only printed, and construction carries on with
                    // whatever mGigyaObject holds.
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        // initialize google sdk
        if (mServiceType.equals("google")) {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int result = api.isGooglePlayServicesAvailable(context);
            // The sign-in client is built only when Play services report SUCCESS; otherwise
            // mGoogleApiClient stays null and an error notification is shown instead.
            if (result == ConnectionResult.SUCCESS) {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
                // The manager is made from the application, so the client is connected here for
                // the whole process instead of being managed by an activity.
                mGoogleApiClient = new GoogleApiClient.Builder(context)
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult connectionResult) {
                                Log.e(LOG_TAG, "google login connection failed");
                            }
                        })
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();
                mGoogleApiClient.connect();
            }
            else {
                // No screen is up yet when the application makes the manager, so the error is
                // shown as a notification.
                api.showErrorNotification(context, result);
            }

        }
    }


    /**
     * The Authorization header value is the token as the backend reads it ("BSPAuth <token>").
     * Without a token, the request is queued and a token request starts.
     */
    public void signURLRequest(Context context, Request networkRequest) {

        // Example: with mBearerToken set to "BSPAuth abc", the request is sent with the header
        // Authorization: BSPAuth abc. Headers the request already returns are kept only when there
        // are some; an empty result is replaced by a fresh map before the header is added.
        if (mBearerToken != null) {
            try {
                Map<String, String> deprecatedHeaders = networkRequest.getHeaders();
                Map<String, String> headers = (deprecatedHeaders.size() > 0 ? deprecatedHeaders : new HashMap<String, String>());
                headers.put("Authorization", mBearerToken);
                networkRequest.setHeaders(headers);
                onSignSuccess(context, networkRequest);
            } catch (AuthFailureError error) {
                Log.e(LOG_TAG, "AuthFailureError", error);
            }
        }
        else {
            // The request is parked before the token request so that processAuthQueue finds it
            // once the exchange succeeds. A call made while a login is already running only parks
            // its request.
            addToAuthQueue(context, networkRequest);
            requestBearerToken();
        }
    }


    /**
     * exchanges the sign-in service's answer for a bearer token at the backend's login endpoint
     */
    public void exchangeToken(String serviceType, JSONObject json) {
        // The POST carries a "service" field plus every key of json as a string field. For
        // example, {"facebookToken":"t"} with service type facebook becomes service=facebook and
        // facebookToken=t.
        String url = AODApplication.APP_DOMAIN + "/aod/ubik/login";
        SimpleMultiPartRequest request = new SimpleMultiPartRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // the login has ended; a failed one is asked again by the next signed request
                mIsRequestingBearerToken = false;
                try {
                    JSONObject answer = new JSONObject(response);
                    if (answer.optString("status").equals("success")) {
                        // the requests parked while there was no token go out now
                        mBearerToken = "BSPAuth " + answer.optString("BSPAuth");
                        processAuthQueue();
                    } else {
                        Log.e(LOG_TAG, "token exchange refused: " + answer.optString("message"));
                        // Refused credentials are removed from preferences under the manager's
                        // service type, so the next requestBearerToken skips the replay and starts
                        // the SDK login instead. Parked requests stay in the queue.
                        mAppContext.getSharedPreferences(ACCOUNT_TYPE, Context.MODE_PRIVATE).edit().remove(mServiceType).apply();
                    }
                } catch (JSONException e) {
                    // An unreadable answer leaves the token null and the parked requests where
                    // they are.
                    Log.e(LOG_TAG, "token exchange answer error", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the flag is cleared, so the next signURLRequest starts
                // over; the parked requests remain.
                mIsRequestingBearerToken = false;
                Log.e(LOG_TAG, "token exchange failed", error);
            }
        });

        request.addStringParam("service", serviceType);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            request.addStringParam(key, json.optString(key));
        }
        AODModelService.getInstance(mAppContext).addNetworkRequestToQueue(request, mAppContext);
    }


    /**
     * After this, the next signURLRequest parks its request and starts a new token request, which
     * replays saved credentials first.
     */
    public void clearBearerToken() {
        mBearerToken = null;
    }


    /**
     * accept the succeed google sign in result
     * @param googleSignInResult
     */
    public void handleGoogleSigninResult(GoogleSignInResult googleSignInResult) {
        Log.d(LOG_TAG, "handleSignInResult:" + googleSignInResult.isSuccess());

        if (googleSignInResult.isSuccess()) {
            googleSignInResult.getSignInAccount();
        }
    }


    /**
     * Sends the request through the shared network queue, which is looked up via the caller's
     * context.
     */
    private void onSignSuccess(Context context, Request networkRequest) {
        AODModelService.getInstance(context).addNetworkRequestToQueue(networkRequest, mAppContext);
    }

    /**
     * The weak reference stops a parked request from keeping its activity alive. If that context
     * is gone when the queue drains, signURLRequest receives null.
     */
    private void addToAuthQueue(Context context, Request networkRequest) {
        Pair<WeakReference<Context>, Request> authQueuePair = new Pair<>(new WeakReference<>(context), networkRequest);
        mAuthQueue.add(authQueuePair);
    }


    /**
     * called when make sure there is bearer token in mBearerToken
     */
    private void requestBearerToken() {

        // this is to help the fact that there could be many request send at the same time
        // and all of them wants to send bearer token
        if (!mIsRequestingBearerToken) {
            // The flag is set before any branch runs. Only the exchange callbacks and the Facebook
            // cancel, error and no-activity paths clear it.
            mIsRequestingBearerToken = true;

            // 1. check if token is already in the shared_preferences
            SharedPreferences settings = mAppContext.getSharedPreferences(ACCOUNT_TYPE, Context.MODE_PRIVATE);
            // Saved credentials are a JSON object string stored under the service type, as written
            // by the Facebook success path below.
            String previousToken = settings.getString(mServiceType, null);
            // found previous token
            if (previousToken != null) {
                try {
                    JSONObject json = new JSONObject(previousToken);
                    exchangeToken(mServiceType, json);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "gigya token error", e);
                }
                // Returns here even when the saved string cannot be parsed, so no SDK login is
                // tried on that call.
                return;
            }

            // 2. didn't find previous token get the login authentication key from SDK
            final AODActivity curActivity = AODModelService.getInstance(mAppContext).getCurrentActivity();

            if (mServiceType.equals("gigya")) {
                if (mGigyaObject instanceof AODGigyaSupportImplementation) {
                    AODGigyaSupportImplementation gigyaSupport = (AODGigyaSupportImplementation) mGigyaObject;
                    // The support object runs its own login screen; this method starts no exchange
                    // on this path.
                    gigyaSupport.presentLogin();
                }
                return;
            }

            // 3. facebook login
            if (mServiceType.equals("facebook")) {
                // Without a current activity no login can be shown, so the flag is cleared and
                // parked requests wait for a later call.
                if (curActivity != null) {
                    // sign in with UI active
                    CallbackManager callbackManager = curActivity.getFacebookCallbackManager();
                    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {

                            JSONObject json = new JSONObject();
                            try {
                                // The access token is kept as {"facebookToken": ...} so that a
                                // later start can replay it without showing the login again.
                                json.put("facebookToken", loginResult.getAccessToken().getToken());
                            } catch (JSONException e) {
                                Log.e(LOG_TAG, "json error", e);
                            }

                            SharedPreferences sharedPreferences = mAppContext.getSharedPreferences(ACCOUNT_TYPE,
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("facebook", json.toString());
                            editor.apply();

                            // The exchange comes after the save, so a refusal from the backend
                            // removes the saved copy again in exchangeToken.
                            exchangeToken("facebook", json);
                            Log.d(LOG_TAG, "facebook login success");
                        }

                        @Override
                        public void onCancel() {
                            mIsRequestingBearerToken = false;
                            Log.d(LOG_TAG, "facebook login cancel");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            mIsRequestingBearerToken = false;
                            Log.d(LOG_TAG, "facebook login error");
                        }
                    });

                    // Starts the login; the callback registered above receives the result through
                    // the activity's callback manager.
                    LoginManager.getInstance().logInWithReadPermissions(curActivity, Arrays.asList("public_profile", "email"));
                } else {
                    mIsRequestingBearerToken = false;
                }
            }

            // 4. google login activity( or maybe they are logged in already)
            if (mServiceType.equals("google")) {
                if (curActivity != null) {
                    // Launches the sign-in screen; its result comes back to the activity under
                    // RC_SIGN_IN.
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    curActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            }


        }//if end
    }


    /**
     * Each parked request is taken first-in first-out and passed back through signURLRequest,
     * which now finds the token and sends the request.
     */
    private void processAuthQueue() {
        while (mAuthQueue.size() > 0) {
            Pair<WeakReference<Context>, Request> authQueuePair = mAuthQueue.pop();
            signURLRequest(authQueuePair.first.get(), authQueuePair.second);
        }
    }



}
