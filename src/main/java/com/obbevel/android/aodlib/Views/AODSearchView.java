/*
 * Provides a search container that collects named query parameters from its data map, finds its
 * input view and clear button by tag, and sends GET requests to the application's JSON URL.
 * setAODData fills mParameterMap with a query field and current text for each parameter name. The
 * text later changes through onSearchInputViewContentUpdate or updateQueryParams. performSearch
 * builds a URL from the click object's dataKey plus every stored parameter; its handler either
 * shows a zero-result toast or runs the click action with the raw response, then hides the
 * keyboard or finishes the activity depending on presentation mode. requestAutoSuggestion sends
 * the same kind of query with mDataKey and feeds the response into the enclosing fragment layout's
 * model.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODLayoutTopGuideLengthProvider;
import com.obbevel.android.aodlib.Interfaces.AODTopPaddingForTitleBarImp;
import com.obbevel.android.aodlib.Models.AODModel;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AODSearchView extends AODContainerViewLayout implements AODTopPaddingForTitleBarImp,
        AODLayoutTopGuideLengthProvider, AODBubbleActionChainNode {
    private static final String LOG_TAG = AODSearchView.class.getSimpleName();

    /**
     * Filled only from the "dataKey" data entry and read only by requestAutoSuggestion;
     * performSearch takes its dataKey from the click object instead.
     */
    private String mDataKey;
    /**
     * Tag of the input view inside this container, and also the parameter name in mParameterMap
     * whose text mirrors that input.
     */
    private String mSearchInputViewKey;
    /**
     * Maps a parameter name (the part before the dot in "<name>.field") to its query field and
     * current text; HashMap order means the order of the appended query parameters is unspecified.
     */
    private HashMap<String, AODSearchParams> mParameterMap;

    public AODSearchView(Context context) {
        super(context);
        mParameterMap = new HashMap<>();
    }

    /**
     * Adds to mParameterMap without clearing it, so a repeated call overwrites names it sees again
     * and keeps the rest.
     */
    public void setAODData(HashMap<String, Object> data) {
        super.setAODData(data);

        // Collect "<name>.field" entries paired with their "<name>.text" values
        Set<String> keys = data.keySet();
        for (String key : keys) {
            // Splits on a literal dot, so "q.field"="term" with "q.text"="hello" becomes entry q
            // -> (term, hello); keys with more than one dot are skipped, and text is null when no
            // ".text" entry exists.
            String[] vals = key.split("\\.");
            if (vals.length == 2 && vals[1].equals("field")) {
                AODSearchParams param = new AODSearchParams(
                        (String)data.get(key),
                        (String)data.get(vals[0] + ".text"));
                mParameterMap.put(vals[0], param);
            }
        }

        if (data.containsKey("dataKey")) {
            mDataKey = (String)data.get("dataKey");
        }
    }

    public void setAODStyle(final AODStyle style) {
        // The style's search keys are a JSON object whose "input" and "clear" values are view
        // tags; the tags are looked up here, before the superclass applies the style.
        if (style.getSearchViewKeys() != null) {
            if (style.getSearchViewKeys().has("input")) {
                try {
                    mSearchInputViewKey = style.getSearchViewKeys().getString("input");
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "input in inputSearchViewKeys is not found", e);
                }
            }

            View clearButton = null;
            String clearButtonViewKey = null;
            if (style.getSearchViewKeys().has("clear")) {
                try {
                    clearButtonViewKey = style.getSearchViewKeys().getString("clear");
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "clear in inputSearchViewKeys is not found", e);
                }

                if (clearButtonViewKey != null) {
                    clearButton = findViewWithTag(clearButtonViewKey);
                    // Clicking the clear button empties the input view through performClear.
                    clearButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            performClear();
                        }
                    });
                }
            }

            if (mSearchInputViewKey != null && clearButtonViewKey != null) {
                View inputView = findViewWithTag(mSearchInputViewKey);
                final View button = findViewWithTag(clearButtonViewKey);

                // The watcher is attached only when the tagged input is an AODInputView and the
                // button was found.
                if (inputView instanceof  AODInputView && button != null) {
                    // Show the clear button only while the input has text
                    ((AODInputView)inputView).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // INVISIBLE keeps the button's space in the layout; its visibility is
                            // untouched until the first text change.
                            if (s.length() == 0) {
                                button.setVisibility(INVISIBLE);
                            } else {
                                button.setVisibility(VISIBLE);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }
            }
        }

        super.setAODStyle(style);
    }

    /**
     * A "search" action runs performSearch with the fragment-level click object, and any other
     * action goes to performClickAction with no JSON and no carryovers.
     */
    @Override
    public void performBubbleAction(View sourceView, View viewToRun, String action) {
        if (action != null && action.equals("search")) {
            performSearch(getSearchClickObject());
        } else {
            AODViewUtil.performClickAction(null, sourceView, null);
        }
    }

    /**
     * Forwards the padding only to direct children that implement the interface; deeper views are
     * reached only if those children forward it.
     */
    public void updateTopPaddingForTitleBar(String topPadding) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof AODTopPaddingForTitleBarImp) {
                AODTopPaddingForTitleBarImp thisChild = (AODTopPaddingForTitleBarImp) child;
                thisChild.updateTopPaddingForTitleBar(topPadding);
            }
        }
    }

    /**
     * Adds no length of its own: it returns the parent's value, or 0 when the parent is not a
     * provider.
     */
    public int getLayoutTopGuideLength() {
        int len = 0;
        ViewParent parent = getParent();
        if (parent instanceof AODLayoutTopGuideLengthProvider) {
            len += ((AODLayoutTopGuideLengthProvider) parent).getLayoutTopGuideLength();
        }
        return len;
    }

    /**
     * Every child is measured EXACTLY at this view's size whatever the incoming mode, so an
     * AT_MOST 1080 width gives each child exactly 1080.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View thisChild = getChildAt(i);

            int childMeasureSpecWidth = MeasureSpec.makeMeasureSpec(
                    MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
            int childMeasureSpecHeight = MeasureSpec.makeMeasureSpec(
                    MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
            thisChild.measure(childMeasureSpecWidth, childMeasureSpecHeight);
        }

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
    }

    protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
        final int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View thisChild = getChildAt(i);

            // All children sit at the top-left corner and overlap each other.
            thisChild.layout(0, 0, thisChild.getMeasuredWidth(), thisChild.getMeasuredHeight());
        }
    }

    /**
     * Setting empty text fires any TextWatcher added in setAODStyle, which makes the clear button
     * invisible.
     */
    public void performClear() {
        View input = findViewWithTag(mSearchInputViewKey);
        if (input instanceof AODInputView) {
            ((AODInputView)input).setText("");
        }
    }

    public void performSearch(JSONObject clickData) {

        // Only perform if click object is not null and has data key
        if (clickData == null || ! clickData.has("dataKey")) {
            return;
        }

        String dataKey = null;
        try {
            dataKey = clickData.getString("dataKey");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "dataKey is not set correctly: " + clickData.toString(), e);
            return;
        }

        // Set up URL to call
        Uri.Builder uri = Uri.parse(AODApplication.JSON_FILE_URL).buildUpon()
                .appendQueryParameter("dataKey", dataKey);
        for (String key : mParameterMap.keySet()) {
            String text = mParameterMap.get(key).getText();
            uri.appendQueryParameter(mParameterMap.get(key).getField(), text != null ? text : "");
        }
        String url = uri.build().toString();

        // Fetch search results from network
        StringRequest volleyGETRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // Shown when the response gives no zeroResultsMessage or no result count.
                String zeroResultMessage = "0 result!";
                int resultCount = 0;

                JSONObject json = null;
                if (response != null) {
                    // Process the JSON
                    try {
                        json = new JSONObject(response);
                        // A top-level "data" wrapper is unwrapped, and the inner object is used
                        // from here on, including as the action JSON.
                        if (json.has("data")) {
                            json = json.getJSONObject("data");
                        }
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "the search response is not a valid json: " + response, e);
                        return;
                    }

                    // Check searchInfo field
                    JSONObject searchInfo = null;
                    // Without a usable searchInfo, resultCount stays 0, so the zero-result toast
                    // is shown.
                    if (json.has("searchInfo")) {
                        try {
                            searchInfo = json.getJSONObject("searchInfo");
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "search info is missing from the search response: " + response, e);
                        }
                    }

                    if (searchInfo != null) {
                        try {
                            if (searchInfo.has("zeroResultsMessage")) {
                                zeroResultMessage = searchInfo.getString("zeroResultsMessage");
                            }
                            if (searchInfo.has("resultsCount")) {
                                // The count is read as a string and parsed as a decimal int.
                                resultCount = Integer.parseInt(searchInfo.getString("resultsCount"));
                            }
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "search info is not enough: " + searchInfo.toString(), e);
                        }
                    }

                    boolean actionSucceed = false;
                    // On zero results actionSucceed stays false, so in push mode the keyboard
                    // stays up.
                    if (resultCount == 0) {
                        Toast.makeText(getContext(), zeroResultMessage, Toast.LENGTH_SHORT).show();
                    } else { // there is at least one result

                        // Pass the raw response and result count on to the click action
                        HashMap<String, Object> carryovers = new HashMap<>();
                        // The full raw response string, not the unwrapped object, is carried to
                        // the click action.
                        carryovers.put("data", response);
                        carryovers.put("resultsCount", resultCount);

                        actionSucceed = AODViewUtil.performClickAction(json, AODSearchView.this, carryovers);
                    }

                    // Default mode value 1 means push; a "presentationMode" in the response
                    // overrides it, and any value other than "push" counts as non-push.
                    boolean isPresentationModePush = (AODApplication.getDefaultPresentationMode() == 1);
                    if (json.has("presentationMode")) {
                        try {
                            isPresentationModePush = json.getString("presentationMode").equals("push");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // In push mode the keyboard is hidden only after a successful action; in any
                    // other mode the hosting activity is finished, even after a zero-result toast.
                    if (isPresentationModePush) {
                        if (actionSucceed) {
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getWindowToken(), 0);

                        }
                    } else {
                        ((AODActivity)getContext()).finish();
                    }
                } else {
                    // A null response is treated as no results.
                    Toast.makeText(getContext(), zeroResultMessage, Toast.LENGTH_SHORT).show();
                }

            } // end of onResponse
        }, new Response.ErrorListener() {// end of Listener

            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(getContext(), "failed to connect to server, please check your network connection", Toast.LENGTH_SHORT).show();
                Log.e(LOG_TAG, "failed to get search result for: " + getTag(), error);
            }
        });

        // With an authentication manager the request is handed to it to sign instead of going
        // straight to the queue.
        AODModelService modelService = AODModelService.getInstance(getContext());
        if (modelService.getAuthenticationManager() != null) {
            modelService.getAuthenticationManager().signURLRequest(getContext(), volleyGETRequest);
        } else {
            modelService.addNetworkRequestToQueue(volleyGETRequest, getContext());
        }
    }

    /**
     * Returns the "click" object of the enclosing fragment-level layout's actions, or null when
     * there are no actions or "click" is missing or is not an object.
     */
    public JSONObject getSearchClickObject() {
        JSONObject outerViewActionsJSON = AODViewUtil.getFragmentLevelLayoutActions(this);
        if (outerViewActionsJSON != null) {
            try {
                return outerViewActionsJSON.getJSONObject("click");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "actions for item not set correctly: " + outerViewActionsJSON.toString(), e);
            }
        }
        return null;
    }

    /**
     * Looks for "<name>.text" for every known parameter name; names in params that are not in
     * mParameterMap are ignored.
     */
    public void updateQueryParams(JSONObject params) {
        for (String key : mParameterMap.keySet()) {
            String valKey = key + ".text";
            if (params.has(valKey)) {
                String valUpdate = null;
                try {
                    valUpdate = params.getString(valKey);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "search query parameters not set correctly: " + params.toString(), e);
                }

                if (valUpdate != null) {
                    // A value that failed to read stays null and leaves the stored text unchanged.
                    mParameterMap.get(key).text = valUpdate;
                }

                // Update input view
                if (key.equals(mSearchInputViewKey)) {
                    View inputView = findViewWithTag(mSearchInputViewKey);
                    ((AODInputView)inputView).setText(valUpdate);
                }
            }
        }
    }

    /**
     * Copies typed text into the parameter named by the input tag; nothing happens when no such
     * parameter exists.
     */
    public void onSearchInputViewContentUpdate(CharSequence s, int start, int before, int count) {
        if (mParameterMap.get(mSearchInputViewKey) != null) {
            mParameterMap.get(mSearchInputViewKey).text = s.toString();
        }
    }

    /**
     * Uses mDataKey from setAODData rather than a click object, and passes each parameter's text
     * unchanged.
     */
    public void requestAutoSuggestion() {
        Uri.Builder uri = Uri.parse(AODApplication.JSON_FILE_URL).buildUpon()
                .appendQueryParameter("dataKey", mDataKey);
        for (String key : mParameterMap.keySet()) {
            uri.appendQueryParameter(mParameterMap.get(key).getField(), mParameterMap.get(key).getText());
        }
        String url = uri.build().toString();

        // Fetch suggestion data from network
        StringRequest volleyGETRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Only a non-null response is applied; failures are just logged, with no toast.
                if (response != null) {
                    refreshAutoSuggestion(response);
                }
            }
        }, new Response.ErrorListener() {// end of Listener

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "failed to get search result for: " + getTag(), error);
            }
        });

        AODModelService modelService = AODModelService.getInstance(getContext());
        if (modelService.getAuthenticationManager() != null) {
            modelService.getAuthenticationManager().signURLRequest(getContext(), volleyGETRequest);
        } else {
            modelService.addNetworkRequestToQueue(volleyGETRequest, getContext());
        }
    }

    /**
     * Updates the model of the nearest enclosing AODFragmentLevelLayout with the parsed response;
     * nothing happens when there is none.
     */
    private void refreshAutoSuggestion(String response) {
        View fragmentLevelLayout = AODViewUtil.findOuterViewBasedOnType(AODFragmentLevelLayout.class, this);
        if (fragmentLevelLayout != null) {
            AODModel model = ((AODFragmentLevelLayout) fragmentLevelLayout).getFragmentModel();

            try {
                model.updateModelData((AODActivity)getContext(), new JSONObject(response));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "response from BrightSpot is not a valid json object: " + response, e);
            }
        }
    }

    /**
     * field is fixed at creation, while text is assigned directly by the enclosing class as input
     * changes.
     */
    private static class AODSearchParams {
        private String field;
        private String text;

        public AODSearchParams(String field, String text) {
            this.field = field;
            this.text = text;
        }

        public String getField() {
            return field;
        }

        public String getText() {
            return text;
        }
    }
}
