/*
 * Static helpers for a view layer whose behaviour is described in JSON. They route a tapped view's
 * click to JSON-defined actions, to enclosing chain nodes, or to a new view sequence opened as a
 * modal, an overlay or a navigation push. They also run built-in action IDs, upload form fields,
 * build bottom-sheet menus for sharing and profile actions, and post profile actions with Volley.
 * Some helpers walk view trees to reset data, release drawables or find enclosing views. The model
 * service's pending-action slot is shared state: presenting a data-keyed view or getting an
 * unauthorized profile response fills it, and a later performClickAction call with a null source
 * view consumes and clears it.
 */
package com.obbevel.android.aodlib.Global;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Activities.AODLoginActivity;
import com.obbevel.android.aodlib.Helpers.AODPotentialPendingActionInfo;
import com.obbevel.android.aodlib.Helpers.AODUploadingMultiPartFormTask;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODDynamicExpandableView;
import com.obbevel.android.aodlib.Interfaces.AODGoogleCastManager;
import com.obbevel.android.aodlib.Interfaces.AODGoogleCastSupportActivity;
import com.obbevel.android.aodlib.Interfaces.AODVideoProtocol;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.Views.AODFragmentLevelLayout;
import com.obbevel.android.aodlib.Views.AODNavigationView;
import com.obbevel.android.aodlib.Views.AODSearchView;
import com.obbevel.android.aodlib.Views.AODTabView;
import com.obbevel.android.aodlib.Views.AODTitleBar;
import com.obbevel.android.aodlib.Views.AODViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// contains various common handling methods to views
public class AODViewUtil {
    /**
     * Tag for every log call in this class. The Facebook share callback below shadows it with a
     * tag of its own.
     */
    private static final String LOG_TAG = AODViewUtil.class.getSimpleName();

    /**
     * Counter behind generateViewId. It starts at 10, so the first id handed out is 10 and the
     * counter then holds 11. Being atomic lets concurrent callers each receive a different value.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(10);

    // method for performing bubble action defined in a json file using a certain mechanism:
    // if the action is explicitly defined in the json file, AODModel will handle it; if it is not defined in the json file,
    // then it will be handled by ancestors that want to provide that default behavior
    public static void performDefaultBubbleAction(View sourceView, View caller, String sourceType, AODModel myModel) {
        // All four checks must pass before the JSON route is tried. The lookup key is the tag's
        // text plus ".click", so a view tagged "playButton" reads "playButton.click" from the
        // model's actions. If any check fails, control drops to the ancestor walk below.
        if(myModel != null && myModel.getActionsData() != null && sourceView.getTag() != null && myModel.getActionsData().has(sourceView.getTag().toString() + ".click")) {
            JSONObject jsonObject;
            try {
                // getJSONObject throws when the value under the key is not an object. The method
                // then returns at once, so enclosing chain nodes never get to handle this click.
                jsonObject = myModel.getActionsData().getJSONObject(sourceView.getTag().toString() + ".click");
            }catch (JSONException e) {
                Log.e(LOG_TAG, "invalid json at: " + sourceView.getTag().toString() + ".click");
                return;
            }
            // With a non-null source view, performClickAction returns false only when the view's
            // context is not an AODActivity. Only in that case does a defined action still fall
            // through to the ancestor walk.
            boolean consumed = performClickAction(jsonObject, sourceView, null);
            if(consumed) {
                // capture the action
                AODModelService.getInstance(sourceView.getContext()).getMetricsManager().logAction(myModel, (String) sourceView.getTag());
                return;
            }
        }
        // The walk starts from the caller's parent, not the source view's parent. The nearest
        // AODBubbleActionChainNode handles the action and the walk stops. If no ancestor
        // implements it, the click is silently dropped.
        ViewParent ancestor = caller.getParent();
        while(ancestor != null) {
            if(ancestor instanceof AODBubbleActionChainNode) {
                ((AODBubbleActionChainNode)ancestor).performBubbleAction(sourceView, caller, sourceType);
                return;
            }
            ancestor = ancestor.getParent();
        }
    }

    // method for resetting data of the view and all its descendants
    public static void resetDataDefaultMethod (View sourceView) {
        // reset data for current view
        if(sourceView instanceof AODView) {
            ((AODView)sourceView).resetData();
        }
        // trigger reset for all children
        if(sourceView instanceof ViewGroup) {
            // The walk is depth-first and pre-order: a view's own resetData runs before any of its
            // children are visited. Views that are neither AODView nor ViewGroup are left
            // untouched.
            int count = ((ViewGroup)sourceView).getChildCount();
            for(int i = 0; i < count; i++) {
                View nextChild = ((ViewGroup)sourceView).getChildAt(i);
                resetDataDefaultMethod(nextChild);
            }
        }
    }

    /**
     * Shifts the view's current top padding by a fixed amount chosen by the type string. Only
     * "addTitleBar", "removeTitleBar", "addBanner" and "removeBanner" change it. Any other string
     * re-applies the padding unchanged. Nothing happens unless the view's context is an Activity.
     * The type must not be null because equals is called on it.
     */
    public static void updateTopPaddingForTitleBar(View view, String type) {
        // set padding for the current view
        if(view.getContext() instanceof Activity) {
            // Starting from the current padding makes changes accumulate. Each add must be paired
            // with one remove to get back to the original: with padding 20, "addTitleBar" gives 20
            // + TITLE_BAR_HEIGHT, and calling it twice adds the height twice.
            int topPadding = view.getPaddingTop();
            // let AdapterView content draw into the padding area
            if(view instanceof AdapterView) {
                ((AdapterView) view).setClipToPadding(false);
            }
            // The checks are independent ifs, but each string matches only one of them, so at most
            // one adjustment applies per call.
            if (type.equals("addTitleBar")) {
                topPadding += AODTitleBar.TITLE_BAR_HEIGHT;
            }
            if (type.equals("removeTitleBar")) {
                topPadding -= AODTitleBar.TITLE_BAR_HEIGHT;
            }
            if (type.equals("addBanner")) {
                // A fixed 100 pixels, because setPadding takes pixel values. "removeBanner"
                // subtracts the same amount, so the pair cancels out.
                topPadding += 100; // adjust padding for banner bar
            }
            if (type.equals("removeBanner")) {
                topPadding -= 100;
            }
            // Left, right and bottom padding are passed back unchanged, so only the top edge
            // moves.
            view.setPadding(view.getPaddingLeft(), topPadding, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    // a convenient function for retrieving the actions of the nearest enclosing AODFragmentLevelLayout
    public static JSONObject getFragmentLevelLayoutActions(View childLayout) {
        // The search begins with the child itself. A view that is an AODFragmentLevelLayout
        // therefore returns its own actions. findOuterViewBasedOnType, by contrast, begins at the
        // parent.
        View currentLayout = childLayout;
        while(currentLayout != null) {
            if(currentLayout instanceof AODFragmentLevelLayout) {
                return ((AODFragmentLevelLayout)currentLayout).getFragmentModelActions();
            }
            ViewParent currentParent = currentLayout.getParent();
            // The top of a hierarchy has a parent that is not a View. The loop stops there instead
            // of casting it.
            if(currentParent instanceof View) {
                currentLayout = (View)currentParent;
            }else {
                break;
            }
        }
        // Null means no enclosing fragment-level layout exists, or the layout itself returned
        // null.
        return null;
    }

    // perform "submit" action
    public static boolean performSubmitAction(JSONObject submitAction, AODModel model, View sourceView) {
        // These defaults feed the upload task's progress, success and failure messages whenever
        // submitInfo is absent or lacks a key.
        JSONObject submitInfo = null;
        String progressText = "sending";
        String successText = "sent";
        String failText = "failed, try again";

        if(submitAction.has("submitInfo")) {
            try {
                // On failure submitInfo stays null and all three defaults are kept.
                submitInfo = submitAction.getJSONObject("submitInfo");
            }catch (JSONException e) {
                Log.e(LOG_TAG, "submitInfo not set correctly: " + submitAction.toString(), e);
            }
            if(submitInfo != null) {
                // One try covers all three keys. An exception on one key skips the keys after it,
                // but overrides already read are kept.
                try {
                    if (submitInfo.has("progressText")) {
                        progressText = submitInfo.getString("progressText");
                    }
                    if (submitInfo.has("successText")) {
                        successText = submitInfo.getString("successText");
                    }
                    if (submitInfo.has("failText")) {
                        failText = submitInfo.getString("failText");
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "json content error: " + submitInfo.toString(), e);
                }
            }
        }

        if(model != null) {
            // A null data key becomes an empty value, so the URL always carries the parameter. For
            // example, key "profile" gives JSON_FILE_URL with "?dataKey=profile" appended, and
            // appendQueryParameter encodes the value.
            String dataKey = model.extractDataKey();
            if(dataKey == null) {
                dataKey = "";
            }
            // build url
            Uri.Builder builder = Uri.parse(AODApplication.JSON_FILE_URL).buildUpon();
            builder.appendQueryParameter("dataKey", dataKey);
            String url = builder.build().toString();

            // build multipart content
            JSONArray dataItems = model.getItemsData();

            // Without items nothing is uploaded, yet the method still reports the action as
            // handled.
            if(dataItems == null) {
                return true;
            }

            int dataItemNum = dataItems.length();
            // The map is keyed by the server-side field name. If two items name the same server
            // field, the later item's value replaces the earlier one.
            HashMap<String, String> multipartContent = new HashMap<>();
            for(int i = 0; i < dataItemNum; i++) {
                JSONObject dataItem;
                try {
                    // An entry that is not an object is logged and skipped. Fields from the other
                    // items are still collected.
                    dataItem = dataItems.getJSONObject(i);
                }catch (JSONException e) {
                    Log.e(LOG_TAG, "json array error: " + dataItems.toString(), e);
                    continue;
                }
                JSONArray dataItemNames = dataItem.names();
                for(int j = 0; j < dataItemNames.length(); j++) {
                    String fieldName;

                    try {
                        fieldName = dataItemNames.getString(j);
                    }catch (JSONException e) {
                        Log.e(LOG_TAG, "Data item: " + j + " not set correctly: " + dataItemNames.toString(), e);
                        continue;
                    }

                    String[] splitFieldName = fieldName.split("\\.");
                    if(splitFieldName.length != 2 || !splitFieldName[1].equals("field")) {
                        continue;
                    }
                    try{
                        String fieldValue = null;
                        // The value stored under the ".field" key names the field on the server.
                        // The user's value sits under a sibling key sharing the same prefix.
                        String fieldNameOnServer = dataItem.getString(fieldName);
                        // ".text" takes precedence over ".value". When the item has neither, the
                        // server field is still added, with a null value.
                        if(dataItem.has(splitFieldName[0] + ".text")) {
                            fieldValue = dataItem.getString(splitFieldName[0] + ".text");
                        }else if(dataItem.has(splitFieldName[0] + ".value")) {
                            fieldValue = dataItem.getString(splitFieldName[0] + ".value");
                        }
                        multipartContent.put(fieldNameOnServer, fieldValue);
                    }catch (JSONException e) {
                        Log.e(LOG_TAG, "json content error: " + dataItem.toString(), e);
                    }
                }

            }

            // send the multipart
            AODUploadingMultiPartFormTask uploadingTask = new AODUploadingMultiPartFormTask(sourceView.getContext().getApplicationContext(), multipartContent, progressText, successText, failText);
            // The URL goes to execute rather than the constructor. The method then returns true
            // without looking at the upload's outcome, so true means "handled", not "sent".
            uploadingTask.execute(url);

            // Fields from every item that parses are collected and uploaded together.
            return true;
        }

        // False is returned only when no model was supplied.
        return false;
    }

    // perform "click" action
    public static boolean performClickAction(JSONObject clickAction, View sourceView, HashMap<String, Object> carryOverData) {
        // get the click info from AODModelService if this is a pending action
        boolean isExecutingPendingAction = false;
        // A null source view means "resume the pending action". In that case carryOverData must
        // hold the AODActivity under the key "activity", because the stored source key is resolved
        // against that activity's view tree.
        if(sourceView == null) {
            // Without stored pending info there is nothing to resume, and false is returned.
            AODPotentialPendingActionInfo actionInfo = AODModelService.getInstance(null).getPotentialPendingActionInfo();
            if(actionInfo == null) {
                return false;
            }
            // get the view specified based on the info
            AODActivity activity = (AODActivity)carryOverData.get("activity");
            // The stored source view key is used as a tag and searched for across the whole
            // activity root.
            sourceView = (activity.getRootView()).findViewWithTag(actionInfo.getSourceViewKey());
            // The slot is cleared before the action runs, so a pending action is attempted at most
            // once. This holds even when the tag lookup below finds nothing.
            AODModelService.getInstance(null).setPotentialPendingActionInfo(null);
            // This flag stops the resumed action from writing a new pending record further down,
            // so resuming cannot queue itself again.
            isExecutingPendingAction = true;

            // If the tagged view is no longer in the hierarchy, the pending action is dropped; its
            // info was already cleared.
            if(sourceView == null) {
                return false;
            }
        }

        // check actions with priority
        Context context = sourceView.getContext();
        // Every later step casts the context to AODActivity. Views in other contexts return false,
        // which lets performDefaultBubbleAction carry on to ancestors.
        if(!(context instanceof AODActivity)) {
            return false;
        }

        // A dynamic expandable view takes priority over everything else, even a non-null
        // clickAction. It always opens in expanding-view mode with the carry-over data.
        if(sourceView instanceof AODDynamicExpandableView && ((AODDynamicExpandableView)sourceView).isDynamic()) {
            AODModel.startNewViewWithExpandingViewMode((AODActivity)context, (AODDynamicExpandableView)sourceView, carryOverData);
            return true;
        }

        // 1. fragmentLevel actions
        if(clickAction == null) {
            // The fragment-level lookup runs only when the caller passed no action. It searches
            // the view's ancestors for the nearest AODFragmentLevelLayout and reads "<tag>.click"
            // from its actions. The source view must therefore have a tag.
            View parentFragView = AODViewUtil.findOuterViewBasedOnType(AODFragmentLevelLayout.class, sourceView);
            if(parentFragView != null) {
                JSONObject fragmentLevelActions = ((AODFragmentLevelLayout)parentFragView).getFragmentModelActions();
                if(fragmentLevelActions != null && fragmentLevelActions.has(sourceView.getTag().toString() + ".click")) {
                    try{
                        clickAction = fragmentLevelActions.getJSONObject(sourceView.getTag().toString() + ".click");
                    }catch (JSONException e) {
                        Log.e(LOG_TAG, "click action is not a valid json: " + fragmentLevelActions.toString(), e);
                        // A malformed fragment-level action is reported as handled, so nothing
                        // further happens for this click.
                        return true;
                    }
                }
            }
        }

        // 2. original "click" action; if clickAction still null, do nothing
        if (clickAction == null) {
            // True is returned even though nothing ran. This keeps callers such as
            // performDefaultBubbleAction from bubbling the click further.
            Log.e(LOG_TAG, "click action not defined!");
            return true;
        }

        // perform the action based on actionID
        boolean consumed = performActionBasedOnActionID(clickAction, sourceView, carryOverData);

        // if this action has been handled previously, exit
        if (consumed) {
            // Any action carrying an "actionID" key stops here, so it never opens a new view
            // sequence.
            return true;
        }

        // create the model for the new aodview sequence from json
        AODModel nextModel = new AODModel(clickAction, AODModelService.getInstance(context));
        nextModel.prepareThumbnailDelegate(context);

        // if the view type of this clickAction is specialized, return
        if (nextModel.isSpecialViewType(sourceView)) {
            // Special view types count as handled once the model reports them. No presentation
            // happens in this method.
            return true;
        }

        // prepare to open new aodview sequence
        AODModel.PresentationMode mode = nextModel.getPresentationMode();
        // A pending record is written only on a fresh click whose model has a non-empty data key.
        // For a view tagged "save" with data key "favorites", the record holds 1, "save" and
        // "favorites", with the leading 1 passed as is.
        if (!isExecutingPendingAction && nextModel.getDataKey() != null && nextModel.getDataKey().length() > 0) {
            // this step needs to be performed prior to modal present of new activity.
            AODModelService.getInstance(context).setPotentialPendingActionInfo(new AODPotentialPendingActionInfo(1, sourceView.getTag().toString(), nextModel.getDataKey()));
        }

        // see if the source view is contained within a AODNavigationView
        View outerAODNavigationView = AODViewUtil.findOuterViewBasedOnType(AODNavigationView.class, sourceView);
        // Inside a navigation view, a next view whose type is "NavigationView" is forced to modal,
        // whatever mode the model declared.
        if (outerAODNavigationView != null) {
            String nextViewType = nextModel.getViewType(nextModel.getViewKey());
            if (nextViewType != null && nextViewType.equals("NavigationView")) {
                mode = AODModel.PresentationMode.MODAL;
            }
            if (mode == AODModel.PresentationMode.MODAL) {
                // The second argument is true here and false for the modal start outside any
                // navigation view. That is the only difference between the two calls.
                nextModel.startNewViewWithModalMode((AODActivity) context, true, carryOverData);
            } else if (mode == AODModel.PresentationMode.OVERLAY) {
                nextModel.startNewViewWithOverlayMode((AODActivity) context, carryOverData);
            } else if (mode == AODModel.PresentationMode.VIDEO_PLAYLIST_OVERLAY) {
                // Unlike the modal and overlay starts, the video playlist overlay receives no
                // carry-over data.
                nextModel.startNewViewWithVideoPlaylistOverlayMode((AODActivity) context);
            } else {
                // if its parent includes a tab view, then change tab to pushed view
                View outerTabView = AODViewUtil.findOuterViewBasedOnType(AODTabView.class, sourceView);
                // When a tab view also encloses the source view, the model is pushed as a
                // navigation fragment. Otherwise it is pushed as a view that slides in from the
                // right, with a final argument of 0.
                if (outerTabView != null) {
                    ((AODNavigationView) outerAODNavigationView).pushNavFragmentOn(nextModel);
                } else {
                    ((AODNavigationView) outerAODNavigationView).pushViewOn(nextModel, AODNavigationView.AnimationStyle.SLIDE_IN_FROM_RIGHT, 0);
                }
                // log the view seen by the user
                if (AODViewUtil.findOuterViewBasedOnType(AODViewPager.class, sourceView) != null) {
                    // State is logged only for pushed views inside a view pager, and only when a
                    // metrics manager exists. Modal and overlay presentations are not logged here.
                    if (AODModelService.getInstance(context).getMetricsManager() != null) {
                        AODModelService.getInstance(context).getMetricsManager().logState(nextModel);
                    }
                }
            }
        }else {
            // view is not contained within an AODNavigationView
            if (mode == AODModel.PresentationMode.OVERLAY) {
                nextModel.startNewViewWithOverlayMode((AODActivity) context, carryOverData);
            } else {
                nextModel.startNewViewWithModalMode((AODActivity) context, false, carryOverData);
            }
        }
        // Every path that gets past the activity check returns true.
        return true;
    }

    // method to explicitly perform action based on actionID
    public static boolean performActionBasedOnActionID(JSONObject clickAction, View sourceView, HashMap<String, Object> carryOverData) {
        // The action counts as consumed as soon as an "actionID" key exists. This holds even if
        // the ID is unreadable, is not one of the cases below, or is "submit", which does no work
        // here.
        boolean consumed = false;
        if(clickAction.has("actionID")) {
            consumed = true;
            String actionID = null;
            try {
                actionID = clickAction.getString("actionID");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "actionID not set correctly: " + clickAction.toString(), e);
            }
            if(actionID == null) {
                return consumed;
            }
            switch (actionID) {
                case "search":
                    // perform search with default action click object
                    View searchView = AODViewUtil.findOuterViewBasedOnType(AODSearchView.class, sourceView);
                    // Search runs only when an AODSearchView encloses the source view. The
                    // action's query params are applied first, then the search runs with the
                    // view's own stored click object.
                    if(searchView != null) {
                        ((AODSearchView)searchView).updateQueryParams(clickAction);
                        ((AODSearchView)searchView).performSearch(((AODSearchView)searchView).getSearchClickObject());
                    }
                    break;
                case "swapVideo":
                    // fetch video data from clickAction
                    AODVideoProtocol.AODMediaInfo videoMetaData = new AODVideoProtocol.AODMediaInfo();
                    String videoKey = "";
                    try {
                        // "videoViewKey" serves two roles. It is the tag of the target video view
                        // and the prefix of every metadata key: with "mainVideo", the title comes
                        // from "mainVideo.title".
                        videoKey = clickAction.getString("videoViewKey");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String titleField = videoKey + ".title";
                    if (clickAction.has(titleField)) {
                        try {
                            videoMetaData.setMediaTitle(clickAction.getString(titleField));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    titleField = videoKey + ".description";
                    if (clickAction.has(titleField)) {
                        try {
                            videoMetaData.setMediaDescription(clickAction.getString(titleField));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // find the target video view to read its data format
                    View dummyAODVideoView = ((AODActivity) sourceView.getContext()).getRootView().findViewWithTag(videoKey);
                    // "url" is only a default. When the tagged view implements AODVideoProtocol,
                    // its data format names the key suffix instead. For example, a format "hls"
                    // makes the URL come from "mainVideo.hls".
                    String urlKeyword = "url";
                    if (dummyAODVideoView instanceof AODVideoProtocol) {
                        urlKeyword = ((AODVideoProtocol) dummyAODVideoView).getDataFormat();
                    }

                    // get share data
                    JSONObject shareObject = null;

                    // get current time field
                    videoMetaData.setCurrentPosition(-1);
                    // get isLive field
                    videoMetaData.setIsLive(false);
                    try {
                        String videoUrl;
                        // If the URL key is missing, the exception is printed and the metadata
                        // keeps no URL, but the swap still proceeds.
                        videoUrl = clickAction.getString(videoKey + "." + urlKeyword);
                        videoMetaData.setVideoUrl(videoUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // check if contentID attribute exists
                    titleField = videoKey + ".contentId";
                    if (clickAction.has(titleField)) {
                        // optString falls back to null, so a null content ID is stored when the
                        // value cannot be read.
                        String contentID = clickAction.optString(titleField, null);
                        videoMetaData.setContentID(contentID);
                    }
                    // check if share object exists
                    titleField = videoKey + ".share";
                    if (clickAction.has(titleField)) {
                        // optJSONObject gives null when the value is not an object, so a malformed
                        // share entry means no share data.
                        shareObject = clickAction.optJSONObject(titleField);
                    }
                    // check if seekTime attribute exists
                    titleField = videoKey + ".seekTime";
                    if (clickAction.has(titleField)) {
                        // The seek time is read as text and parsed, so both 30 and "30" give
                        // position 30. Without the key, the position stays -1.
                        videoMetaData.setCurrentPosition(Integer.parseInt(clickAction.optString(titleField, "0")));
                    }
                    // check if isLive attribute exists
                    titleField = videoKey + ".isLive";
                    if (clickAction.has(titleField)) {
                        // optBoolean accepts a boolean or the strings "true" and "false". Other
                        // values give false.
                        videoMetaData.setIsLive(clickAction.optBoolean(titleField));
                    }
                    // update media metrics's variables
                    if (carryOverData != null && carryOverData.get("model") instanceof AODModel) {
                        // Media metrics are updated only when the carry-over data holds an
                        // AODModel under "model".
                        AODModelService.getInstance(sourceView.getContext()).getMetricsManager().updateMediaMetricsVariables((AODModel) carryOverData.get("model"));
                    }
                    // perform swap video or chromecast load video
                    AODGoogleCastManager castManager = AODModelService.getInstance(sourceView.getContext()).getAODCastManager();
                    // The cast dialog is used only when a cast manager exists, a session is
                    // casting, and the action has no "autoPlay" key. The context must implement
                    // AODGoogleCastSupportActivity for this check.
                    if (castManager != null && castManager.isCasting((AODGoogleCastSupportActivity) sourceView.getContext()) && !clickAction.has("autoPlay")) {
                        castManager.popUpCastFloatingDialogBeforeSwapVideo((AODGoogleCastSupportActivity) sourceView.getContext(), dummyAODVideoView, videoMetaData, shareObject);
                    } else {
                        // "autoPlay" is removed from the passed-in action object itself. The flag
                        // therefore affects only the first run of that same object; later runs can
                        // take the cast branch.
                        clickAction.remove("autoPlay");
                        if (dummyAODVideoView instanceof AODVideoProtocol) {
                            ((AODVideoProtocol) dummyAODVideoView).setVideoUrlViaAODVideoProtocol(videoMetaData, shareObject);
                        }
                    }
                    break;
                // Submission is handled by performSubmitAction. Here the ID is only consumed so
                // that no new view opens.
                case "submit":
                    break;
                // The source view's context must be an Activity; that activity is finished.
                case "close":
                    ((Activity)sourceView.getContext()).finish();
                    break;
                case "signOut":
                    // The preferences file is named by the account type. apply writes the removal
                    // in the background, while the in-memory preferences change at once.
                    SharedPreferences.Editor editor = sourceView.getContext().getSharedPreferences(AODApplication.getAccountType(), Context.MODE_PRIVATE).edit();
                    editor.remove("BSPAuth");
                    editor.apply();
                    if(sourceView.getContext() instanceof AODActivity) {
                        AODActivity activity = ((AODActivity) sourceView.getContext());
                        // After the credential is removed, content-refreshable views under the
                        // root are refreshed, with false as the second argument.
                        activity.refreshContentRefreshableViews(activity.getRootView(), false);
                    }
                    break;
            }
        }
        // False only when the action had no "actionID" key; the caller then builds a new view
        // sequence.
        return consumed;
    }

    //Get file path from Uri
    public static String getFilePathFromContentUri(Uri selectedVideoUri,
                                             ContentResolver contentResolver) {
        String filePath;
        // The projection asks only for the DATA column, which holds the file path.
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};

        Cursor cursor = contentResolver
                .query(selectedVideoUri, filePathColumn, null, null, null);

        // Only the first row of the query result is read. The cursor is closed before the path is
        // returned.
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        filePath = cursor.getString(columnIndex);
        cursor.close();
        return filePath;
    }

    // get share actions for a given ui action item
    public static BottomSheet.Builder  getShareActions(final BottomSheet.Builder builder, final JSONObject shareContent, final Context context) {
        // A null share content returns the builder unchanged, with no items or listener.
        if(shareContent != null) {
            // list all apps supporting particular share method
            final PackageManager pm = context.getPackageManager();
            // With "types", only "sms" and "phone" entries gather apps, and other strings are
            // ignored. Without "types", every app that handles a generic send is offered.
            if (shareContent.has("types")) {
                final List<ResolveInfo> selectedApps = new ArrayList<>();
                // The counts are collected in temporaries inside the try. smsAppsNum is final so
                // the listener can capture it, and it is set once after the loop.
                final int smsAppsNum;
                int phoneAppsNum = 0;
                int numAppsTemp = 0;
                int smsStartTemp = 0;
                try {
                    JSONArray shareObjectTypes = shareContent.getJSONArray("types");
                    int shareMethodNum = shareObjectTypes.length();
                        for (int j = 0; j < shareMethodNum; j++) {
                            String objectType = shareObjectTypes.getString(j);
                            if (objectType.equals("sms")) {
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                smsIntent.setData(Uri.parse("sms:"));
                                List<ResolveInfo> smsAppList = pm.queryIntentActivities(smsIntent, 0);
                                // The start index is recorded before the SMS apps are added, so
                                // SMS rows occupy [start, start + count). For types
                                // ["phone","sms"] with 2 dialers and 3 SMS apps, start is 2 and
                                // rows 2 to 4 are SMS.
                                smsStartTemp = selectedApps.size();
                                selectedApps.addAll(smsAppList);
                                numAppsTemp = smsAppList.size();
                            } else if (objectType.equals("phone")) {
                                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                                List<ResolveInfo> phoneAppList = pm.queryIntentActivities(phoneIntent, 0);
                                selectedApps.addAll(phoneAppList);
                                phoneAppsNum = phoneAppList.size();
                            }
                        }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "share types are not defined correctly", e);
                    // Malformed types give null, so the caller gets no builder.
                    return null;
                }

                smsAppsNum = numAppsTemp;
                // take action
                int combinedShareAppsNum = selectedApps.size();
                // When no app matches, an alert is shown and null is returned, so no sheet
                // appears.
                if (combinedShareAppsNum == 0) {
                    // Alert dialog when there is no app to perform this action
                    new AlertDialog.Builder(context)
                            .setTitle("App missing")
                            .setMessage("The app required to perform this operation is not installed on this device.")
                            .setNegativeButton("I got it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return null;
                } else if (combinedShareAppsNum == 1) {
                    // With exactly one matching app, no sheet is built. The SMS or dial screen
                    // opens directly, and null tells the caller there is nothing to show.
                    if(smsAppsNum == 1) {
                        // use it to send sms
                        String body = "";
                        try {
                            // If "sms.body" is missing, the SMS screen opens with the initial
                            // empty body.
                            body = shareContent.getString("sms.body");
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "sms share content is not set correctly: " + shareContent.toString());
                        }
                        Intent realIntent = new Intent(Intent.ACTION_VIEW);
                        realIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        realIntent.setData(Uri.parse("sms:"));
                        realIntent.putExtra("sms_body", body);
                        context.startActivity(realIntent);
                    }else if(phoneAppsNum == 1){
                        String phoneNum = "";
                        try{
                            phoneNum = shareContent.getString("phone.num");
                        }catch (JSONException e){
                            Log.e(LOG_TAG, "phone number in share content is not set correctly: " + shareContent.toString());
                        }
                        Intent realIntent = new Intent(Intent.ACTION_DIAL);
                        realIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        // The number is appended after "tel:", so "phone.num" of "12345" dials
                        // "tel:12345". The dial screen opens without placing the call.
                        realIntent.setData(Uri.parse("tel:" + phoneNum));
                        context.startActivity(realIntent);
                    }
                    return null;
                } else {
                    // Sheet ids equal list positions, so the listener's which indexes selectedApps
                    // directly.
                    for (int i = 0; i < combinedShareAppsNum; i++) {
                        builder.sheet(i, selectedApps.get(i).loadIcon(pm), selectedApps.get(i).loadLabel(pm));
                    }
                    // The listener works on this copy together with the final count and start
                    // values.
                    final List<ResolveInfo> finalSelectedApps = new ArrayList<>(selectedApps);
                    final int finalSMSNum = smsAppsNum;
                    final int finalSMSStart = smsStartTemp;
                    builder.listener(new DialogInterface.OnClickListener() {
                        // The listener keeps one intent field and replaces it on each tap.
                        Intent realIntent;
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The finalSMSNum rows starting at finalSMSStart are SMS handlers and
                            // every other row is a dialer, whatever the order of "types".
                            if(which >= finalSMSStart && which < finalSMSStart + finalSMSNum) {
                                String body = "";
                                try {
                                    body = shareContent.getString("sms.body");
                                } catch (JSONException e) {
                                    Log.e(LOG_TAG,"sms share content is not set correctly: " + shareContent.toString());
                                }
                                // The tapped app's package and activity become the explicit
                                // component, so that app handles the intent with no further
                                // chooser.
                                ActivityInfo activityInfo = finalSelectedApps.get(which).activityInfo;
                                ComponentName name=new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                                realIntent = new Intent(Intent.ACTION_VIEW);
                                realIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                realIntent.setComponent(name);
                                realIntent.setData(Uri.parse("sms:"));
                                realIntent.putExtra("sms_body", body);
                                context.startActivity(realIntent);
                            }else {
                                String phoneNum = "";
                                try{
                                    phoneNum = shareContent.getString("phone.num");
                                }catch (JSONException e){
                                    Log.e(LOG_TAG, "phone number in share content is not set correctly: " + shareContent.toString());
                                }
                                ActivityInfo activityInfo = finalSelectedApps.get(which).activityInfo;
                                ComponentName name=new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                                realIntent = new Intent(Intent.ACTION_DIAL);
                                realIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                realIntent.setComponent(name);
                                realIntent.setData(Uri.parse("tel:" + phoneNum));
                                context.startActivity(realIntent);
                            }
                        }
                    });
                }
            } else {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("*/*");
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));

                final List<ResolveInfo> allAppList = pm.queryIntentActivities(shareIntent, 0);
                final List<ResolveInfo> emailAppList = pm.queryIntentActivities(emailIntent, 0);

                // As above, sheet ids are list positions, so which maps straight back into
                // allAppList.
                for (int i = 0; i < allAppList.size(); i++) {
                    builder.sheet(i, allAppList.get(i).loadIcon(pm), allAppList.get(i).loadLabel(pm));
                }
                builder.listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // get the component info from tapped ResolveInfo
                        ActivityInfo activityInfo = allAppList.get(which).activityInfo;
                        // The package name of the tapped handler decides which of three share
                        // branches runs.
                        ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                        String actionPackage = name.getPackageName();
                        // check if tapped handler is pinterest;
                        if (actionPackage.equals("com.pinterest")) {
                            Intent realIntent = new Intent(Intent.ACTION_SEND);
                            // get url
                            String url = "";
                            if (shareContent.has("image")) {
                                try {
                                    url = shareContent.getString("image");
                                } catch (JSONException e) {
                                    Log.e(LOG_TAG, "shared image url not found");
                                }
                            }
                            realIntent.putExtra(Intent.EXTRA_TEXT, url);
                            realIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            realIntent.setComponent(name);
                            context.startActivity(realIntent);
                        } else if (actionPackage.equals("com.facebook.katana")) {
                            // use the facebook sdk to share to facebook
                            ShareDialog shareDialog = new ShareDialog(((AODActivity)context));
                            // The context must be an AODActivity, which supplies the callback
                            // manager. The callbacks only log the result of the share.
                            shareDialog.registerCallback(((AODActivity) context).getFacebookCallbackManager(), new FacebookCallback<Sharer.Result>() {
                                // Shadows the class tag so these log lines show the callback's own
                                // tag.
                                private final String LOG_TAG = "FacebookShareCallback";

                                @Override
                                public void onSuccess(Sharer.Result result) {
                                    Log.i(LOG_TAG, "content successfully shared to facebook");
                                }

                                @Override
                                public void onCancel() {
                                    Log.i(LOG_TAG, "sharing to facebook cancelled");
                                }

                                @Override
                                public void onError(FacebookException error) {
                                    Log.i(LOG_TAG, "failed to share to facebook: " + error.toString());
                                }
                            });

                            // get the body text, link, and image resource
                            String facebookBody = "";
                            String facebookImageString = null;
                            String facebookLinkString = null;
                            if (shareContent.has("facebook.body")) {
                                try {
                                    facebookBody = shareContent.getString("facebook.body");
                                } catch (JSONException e) {
                                    Log.i(LOG_TAG, "the default text body for sharing to facebook not found.");
                                }
                            }
                            // The generic "body" is used when "facebook.body" is missing or empty.
                            if (facebookBody.equals("") && shareContent.has("body")) {
                                try {
                                    facebookBody = shareContent.getString("body");
                                } catch (JSONException e) {
                                    Log.i(LOG_TAG, "text body for sharing to facebook not found.");
                                }
                            }
                            if (shareContent.has("image")) {
                                try {
                                    facebookImageString = shareContent.getString("image");
                                } catch (JSONException e) {
                                    Log.e(LOG_TAG, "image for sharing to facebook not found.");
                                }
                            }
                            if (shareContent.has("link")) {
                                try {
                                    facebookLinkString = shareContent.getString("link");
                                } catch (JSONException e) {
                                    Log.i(LOG_TAG, "link for sharing to facebook not found.");
                                }
                            }
                            // call facebook sdk
                            if (ShareDialog.canShow(ShareLinkContent.class)) {
                                // Link content is shown only if the dialog can present it.
                                // Otherwise the tap does nothing after registering the callback.
                                // The body becomes the content title and the description is set to
                                // empty.
                                ShareLinkContent.Builder contentBuilder = new ShareLinkContent.Builder();
                                // set the text body
                                contentBuilder.setContentTitle(facebookBody);
                                // clear the content description
                                contentBuilder.setContentDescription("");
                                // check image resource
                                if (facebookImageString != null) {
                                    contentBuilder.setImageUrl(Uri.parse(facebookImageString));
                                }
                                // check link
                                if (facebookLinkString != null) {
                                    contentBuilder.setContentUrl(Uri.parse(facebookLinkString));
                                }
                                shareDialog.show(contentBuilder.build());
                            }
                        } else {
                            // check if tapped handler is email app
                            boolean isEmail = false;
                            // A handler counts as email when its package matches any mailto
                            // handler's package. Matching is by package, not by activity.
                            for (int i = 0; i < emailAppList.size(); i++) {
                                ActivityInfo curActivityInfo = emailAppList.get(i).activityInfo;
                                ComponentName curName = new ComponentName(curActivityInfo.applicationInfo.packageName, curActivityInfo.name);
                                String emailPackageName = curName.getPackageName();
                                if (emailPackageName.equals(actionPackage)) {
                                    isEmail = true;
                                    break;
                                }
                            }

                            // get url, if there is one
                            String url = "";
                            // Image URL and link default to empty, so missing keys still leave two
                            // newline-separated slots in the appended text.
                            if (shareContent.has("image")) {
                                try {
                                    url = shareContent.getString("image");
                                } catch (JSONException e) {
                                    Log.e(LOG_TAG, "image for share not found.");
                                }
                            }
                            // get a link, if there is
                            String link = "";
                            if (shareContent.has("link")) {
                                try {
                                    link = shareContent.getString("link");
                                } catch (JSONException e) {
                                    Log.e(LOG_TAG, "link for share not found.");
                                }
                            }

                            Intent realIntent;
                            // A specific "email.body" is sent as is. The generic "body" fallback
                            // gets the link and image appended, so "Hi", "L" and "I" give
                            // "Hi\nL\nI". The recipient from "email.to" goes into the mailto data.
                            if (isEmail) {
                                // prepare default email "to" field and "body" field
                                String toField = "";
                                String bodyField = "";
                                try {
                                    toField = shareContent.getString("email.to");
                                } catch (JSONException e) {
                                    Log.i(LOG_TAG, "email recipient not found: " + shareContent.toString(), e);
                                }
                                try {
                                    bodyField = shareContent.getString("email.body");
                                } catch (JSONException e) {
                                    Log.i(LOG_TAG, "no default email text body found");
                                }
                                if (bodyField.equals("")) {
                                    try {
                                        bodyField = shareContent.getString("body");
                                    } catch (JSONException e) {
                                        Log.i(LOG_TAG, "no email text body found");
                                    }
                                    bodyField += "\n" + link + "\n" + url;
                                }
                                // create an email activity
                                realIntent = new Intent(Intent.ACTION_SEND, Uri.fromParts(
                                        "mailto", toField, null));
                                // The body goes in the text extra and the recipient is carried in
                                // the intent's mailto URI.
                                realIntent.putExtra(Intent.EXTRA_TEXT, bodyField);
                            } else {
                                // other apps
                                realIntent = new Intent(Intent.ACTION_SEND);
                                // get body text content
                                String text = "";
                                try {
                                    text = shareContent.getString("body");
                                } catch (JSONException e) {
                                    Log.i(LOG_TAG, "shared text body not found");
                                }
                                // concatenate text with link and image
                                text += "\n" + link + "\n" + url;
                                // Apps other than email always get body, link and image joined by
                                // newlines.
                                realIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            // Both branches share the new-task flags and the explicit component,
                            // which is needed because the context may not be an activity.
                            realIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            realIntent.setComponent(name);
                            context.startActivity(realIntent);
                        }
                    }
                });
            }
        }
        // The builder now carries the sheet items and click listener. The one-app and no-app paths
        // returned null before reaching here.
        return builder;
    }

    // get action sheet for action item display
    public static BottomSheet.Builder getBottomActionSheet(final BottomSheet.Builder builder, final JSONArray actions, final Activity activity) {
        // Null actions return the builder untouched, with no alert.
        if(actions != null) {
            int actionNum = actions.length();
            // An empty array shows an alert and returns null, so no sheet is shown.
            if (actionNum == 0) {
                // Alert dialog when there is no action available
                new AlertDialog.Builder(activity)
                        .setTitle("No action available")
                        .setMessage("No action available.")
                        .setNegativeButton("I got it", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return null;
            } else {
                for (int i = 0; i < actionNum; i++) {
                    // Entries that are not objects add no item. The other items keep their array
                    // index as id, so which maps back to the right entry.
                    JSONObject action = actions.optJSONObject(i);
                    if (action != null) {
                        // optString gives an empty string when "name" is missing, so such an entry
                        // still gets a row with a blank title.
                        String title = action.optString("name");
                        if (title != null)
                            builder.sheet(i, title);
                    }
                }
                builder.listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject action = actions.optJSONObject(which);
                        if (action != null) {
                            String type = action.optString("type");
                            String method = action.optString("method");
                            String contentId = action.optString("contentId");
                            // Only the exact string "DELETE" selects DELETE. Any other method
                            // value, or none, is sent as POST.
                            int volleyMethod = Request.Method.POST;
                            if (method.equals("DELETE")) {
                                volleyMethod = Request.Method.DELETE;
                            }
                            // The activity, content ID, type and chosen method are all passed on.
                            // The request runs asynchronously through the model service's queue.
                            performUserProfileAction(activity, contentId, type, volleyMethod);
                        }
                    }
                });
            }
        }
        return builder;
    }

    /**
     * Nothing is sent when contentId is null. An empty ID, for instance from optString, is still
     * posted.
     */
    public static void performUserProfileAction(final Activity activity, final String contentId, final String type, final int method) {
        if (contentId != null) {
            // build data post url
            Uri.Builder builder = Uri.parse(AODApplication.APP_DOMAIN + "/aod/dataPost").buildUpon();
            // The endpoint is APP_DOMAIN plus "/aod/dataPost"; no query parameters are added.
            String url = builder.build().toString();
            // build post content
            final JSONObject jsonContent = new JSONObject();
            try {
                jsonContent.put("id", contentId);
                jsonContent.put("type", type);
            }catch (JSONException e) {
                Log.e(LOG_TAG, "json error");
                return;
            }
            final JsonObjectRequest postObjectRequest = new JsonObjectRequest(method, url, jsonContent, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A "history" action shows no success toast. It also never triggers login on
                    // an unauthorized response.
                    if(!type.equals("history")) {
                        Toast.makeText(activity, "Success", Toast.LENGTH_SHORT).show();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError err) {
                    if(err != null && err.getMessage() != null) {
                        try{
                            // Because of the parseNetworkError override below, the message holds
                            // the raw response body. It is parsed as JSON. Only a "message" of
                            // "Unauthorized" acts; other messages are ignored, and a non-JSON body
                            // is only logged.
                            JSONObject json = new JSONObject(err.getMessage());
                            String errorMessage = json.optString("message");
                            switch (errorMessage) {
                                // Before the login activity starts, the type, id and HTTP method
                                // are written to the pending-action slot with a leading 2, passed
                                // as is.
                                case "Unauthorized":
                                    // not authenticated; perform login
                                    if(!type.equals("history")) {
                                        // save the account management action info
                                        AODModelService.getInstance(activity).setPotentialPendingActionInfo(new AODPotentialPendingActionInfo(2, jsonContent.optString("type"), jsonContent.optString("id"), method));
                                        // trigger login view
                                        Intent loginIntent = new Intent(activity, AODLoginActivity.class);
                                        activity.startActivity(loginIntent);
                                    }
                                    break;
                            }
                        }catch (JSONException e) {
                            Log.e(LOG_TAG, "json response error");
                        }
                    }
                }
            }){
                // override get headers to include a content type specifier
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The request's own headers are copied and Content-Type is added, which marks
                    // the body as JSON.
                    Map<String, String> myHeader = new HashMap<>(
                            super.getHeaders());
                    myHeader.put("Content-Type", "application/json");
                    return myHeader;
                }
                // override parseNetworkError to pass the response body on as the error message
                @Override
                protected VolleyError parseNetworkError(VolleyError volleyError) {
                    // When the server sent a body, the error is replaced by one whose message is
                    // that body, decoded with the platform default charset. Without a body the
                    // original error passes through.
                    if (volleyError.networkResponse != null
                            && volleyError.networkResponse.data != null) {
                        volleyError = new VolleyError(new String(volleyError.networkResponse.data));
                    }
                    return volleyError;
                }
            };
            // The request is queued through the model service, together with the activity.
            AODModelService.getInstance(activity).addNetworkRequestToQueue(postObjectRequest, activity);
        }
    }

    /**
     * The search starts at the parent, so the source view itself never matches. It returns the
     * nearest ancestor that is an instance of the target type, or null when none is.
     */
    public static View findOuterViewBasedOnType(Class targetType, View sourceView) {
        ViewParent sourceViewParent = sourceView.getParent();
        while (sourceViewParent != null) {
            if (targetType.isInstance(sourceViewParent)) {
                return (View)sourceViewParent;
            }
            sourceViewParent = sourceViewParent.getParent();
        }
        return null;
    }

    // release holding drawables to prevent memory leak
    public static void releaseHoldingMemory(View sourceView) {
        // Detaching the background's callback stops the drawable from holding a reference back to
        // this view.
        if(sourceView.getBackground() != null) {
            sourceView.getBackground().setCallback(null);
        }
        // Text is cleared for TextView and its subclasses, such as buttons and edit fields. Image
        // resource 0 removes an ImageView's image.
        if(sourceView instanceof TextView) {
            ((TextView)sourceView).setText("");
        }else if(sourceView instanceof ImageView) {
            ((ImageView)sourceView).setImageResource(0);
        }
        // Children are released recursively after the parent, so the whole subtree is cleared.
        if(sourceView instanceof ViewGroup) {
            int count = ((ViewGroup)sourceView).getChildCount();
            for(int i = 0; i < count; i++) {
                View nextChild = ((ViewGroup)sourceView).getChildAt(i);
                releaseHoldingMemory(nextChild);
            }
        }
    }

    /**
     * Generate a value suitable for use in View.setId(int).
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        // A compare-and-set loop: if another thread changes the counter between the read and the
        // set, the read is retried. This ensures each caller gets a different value.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            // Once the next value would pass 0x00FFFFFF, the counter restarts at 10. A caller
            // reading 0x00FFFFFF receives it and leaves 10 for the next caller.
            if (newValue > 0x00FFFFFF) {
                // wrap around to the start value
                newValue = 10;
            }
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
