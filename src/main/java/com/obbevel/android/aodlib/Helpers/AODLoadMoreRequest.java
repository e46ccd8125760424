/*
 * Asks for another page of data for a view held only weakly, sending Aod-Os and Aod-Display
 * headers. On success it updates the view's data key, works out the view key (the parent's tag for
 * list and grid views, otherwise the view's own tag), and reads the items and selected item in the
 * layout set by the model service's JSON data structure version. Results reach the view through
 * AODDataFetchingApplicant; failures are logged with the view key. An offset of -1 asks the view
 * to replace its current data instead of adding to it.
 */
package com.obbevel.android.aodlib.Helpers;

import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Interfaces.AODDataFetchingApplicant;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.aodlib.Views.AODGridLayout;
import com.obbevel.android.aodlib.Views.AODListView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AODLoadMoreRequest extends StringRequest {
    /**
     * All logging in this file uses the response listener's simple name as its tag.
     */
    private static final String LOG_TAG = AODLoadMoreResponseListener.class.getSimpleName();

    public AODLoadMoreRequest(WeakReference<View> view, int off, int method, String url) {
        super(method, url, new AODLoadMoreResponseListener(view, off), new AODLoadMoreErrorResponseListener(view));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copying into a new HashMap lets the two headers be added even when the inherited map
        // cannot be changed, as with Volley's default empty map.
        Map<String, String> params = new HashMap<>(super.getHeaders());
        params.put("Aod-Os", "android");
        // The display type comes from the current activity's resources: "tablet" when
        // R.bool.isTablet is true, else "phone".
        params.put("Aod-Display", AODModelService.getInstance(null).getCurrentActivity().getResources().getBoolean(R.bool.isTablet) ? "tablet" : "phone");

        return params;
    }

    private static class AODLoadMoreErrorResponseListener implements Response.ErrorListener {
        private WeakReference<View> caller;
        public AODLoadMoreErrorResponseListener(WeakReference<View> view) {
            caller = view;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Nothing is logged once the view has been garbage-collected.
            if (caller != null && caller.get() != null) {
                String viewKey = "";
                // List and grid views take their key from the parent's tag, other views from their
                // own. A list or grid view without a tagged parent logs an empty key. Other views'
                // own tag must be non-null.
                if (caller.get() instanceof AODListView || caller.get() instanceof AODGridLayout) {
                    if (caller.get().getParent() instanceof View && ((View)caller.get().getParent()).getTag() != null)
                        viewKey = ((View)caller.get().getParent()).getTag().toString();
                } else
                    viewKey = caller.get().getTag().toString();

                Log.e(LOG_TAG, "fetching data failed for view: " + viewKey, error);
            }
        }
    }

    private static class AODLoadMoreResponseListener implements Response.Listener<String> {
        private WeakReference<View> caller;
        /**
         * -1 means the fetched items replace the view's data; any other value passes false for
         * clearing.
         */
        private int offset;
        public AODLoadMoreResponseListener(WeakReference<View> view, int off) {
            caller = view;
            offset = off;
        }

        @Override
        public void onResponse(String response) {
            JSONObject data = null;
            try {
                // The body must be a JSON object holding a "data" object; anything else is logged
                // and ignored.
                data = new JSONObject(response).getJSONObject("data");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "fetched data is not a valid json object or it doesn't contain data object: " + response);
            }

            // instanceof is false for a collected view, so a cleared reference also stops here.
            if (data != null && caller != null && caller.get() instanceof AODDataFetchingApplicant) {
                String newDataKey = null;
                try {
                    // A "dataKey" in the response replaces the view's key; if absent the old key
                    // stays.
                    newDataKey = data.getString("dataKey");
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "dataKey not found: " + data);
                }

                if (newDataKey != null)
                    ((AODDataFetchingApplicant)caller.get()).setDataKey(newDataKey);

                String viewKey = "";
                // Unlike the error listener, a list or grid view without a tagged parent falls
                // back to its own tag, and a view with no tag at all uses an empty key.
                if (caller.get().getParent() != null && ((View)caller.get().getParent()).getTag() != null && (caller.get() instanceof AODListView || caller.get() instanceof AODGridLayout)) {
                    viewKey = ((View) caller.get().getParent()).getTag().toString();
                } else if (caller.get().getTag() != null) {
                    viewKey = caller.get().getTag().toString();
                }

                try {
                    boolean needClearCurrentData;
                    if (offset == -1)
                        needClearCurrentData = true;
                    else
                        needClearCurrentData =false;

                    // Before version 2 the keys are flat, built from the view key: with viewKey
                    // "news" the items are at "news.items" and the selection at
                    // "news.selectedItem". data.get throws when the items key is missing, which
                    // lands in the catch below.
                    if (AODModelService.getInstance(caller.get().getContext()).getJsonDataStructureVersion() < 2) {
                        String itemName = viewKey + ".items";

                        if (data.get(itemName) instanceof JSONObject) {
                            JSONObject items = data.getJSONObject(itemName);
                            if (items != null)
                                ((AODDataFetchingApplicant)caller.get()).onDataFetchingComplete(items, needClearCurrentData, false);
                        }

                        // Items may be an object or an array; in this format neither is treated as
                        // an indexed array.
                        if (data.get(itemName) instanceof JSONArray) {
                            JSONArray items = data.getJSONArray(itemName);
                            if (items != null)
                                ((AODDataFetchingApplicant)caller.get()).onDataFetchingComplete(items, needClearCurrentData, false);
                        }

                        itemName = viewKey + ".selectedItem";
                        // The selection is optional here and is applied only when it is a string.
                        if (data.has(itemName)) {
                            if (data.get(itemName) instanceof String && caller.get() instanceof AODDataFetchingApplicant) {
                                ((AODDataFetchingApplicant)caller.get()).setSelectedItem(data.getString(itemName));
                            }
                        }
                    }else if (AODModelService.getInstance(caller.get().getContext()).getJsonDataStructureVersion() >= 2) {
                        // From version 2 on, everything sits in one object named by the view key,
                        // with an "items" array, an optional "indexedArray" flag (false when
                        // absent) and a required "selectedItem".
                        JSONObject viewKeyObj = data.getJSONObject(viewKey);
                        JSONArray items = viewKeyObj.getJSONArray("items");
                        boolean isIndexedArray = viewKeyObj.optBoolean("indexedArray");
                        ((AODDataFetchingApplicant)caller.get()).onDataFetchingComplete(items, needClearCurrentData, isIndexedArray);

                        // getString throws when "selectedItem" is missing, but the items have
                        // already been delivered by then, so only the selection is skipped.
                        String selectedItem = viewKeyObj.getString("selectedItem");
                        if (caller.get() instanceof AODDataFetchingApplicant) {
                            ((AODDataFetchingApplicant)caller.get()).setSelectedItem(selectedItem);
                        }
                    }
                } catch (JSONException e) {
                    // Any missing or mistyped key in either format ends here, logging the whole
                    // data object.
                    Log.e(LOG_TAG, "fetched data doesn't contain items: " + data);
                }
            }
        }
    }
}
