/*
 * Binds server-supplied JSON data to a tree of custom views and drives the navigation and actions
 * that this data describes. Each instance holds one JSON data object, the view key read from it, a
 * random model ID and a model service. The service supplies the view definitions, the JSON
 * structure version and the registries that other screens use to look the model up by ID.
 * createView builds a view tree from the definitions, mapStyles registers and applies styles on
 * it, and mapProperties (or mapProperties2 for structure version 2 and above) pushes data values
 * into the views found by tag. Sub-models for items, tabs, menus, toolbars and metrics are built
 * on demand from nested JSON, and the startNewView methods open overlay, modal, playlist-overlay
 * or expanding screens for this model.
 */
package com.obbevel.android.aodlib.Models;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cocosw.bottomsheet.BottomSheet;
import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Activities.AODAnimationTransitionActivity;
import com.obbevel.android.aodlib.Activities.AODContentActivity;
import com.obbevel.android.aodlib.Activities.AODYoutubeActivity;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODCarouselViewAdapter;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODCollectionData;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODGridLayoutAdapter;
import com.obbevel.android.aodlib.Fragments.AODOverlayFragment;
import com.obbevel.android.aodlib.Fragments.AODRootFragmentForViewPager;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODParsers;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODDynamicExpandableView;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.aodlib.Views.AODButtonView;
import com.obbevel.android.aodlib.Views.AODCarouselView;
import com.obbevel.android.aodlib.Views.AODConstraintLayout;
import com.obbevel.android.aodlib.Views.AODContainerViewLayout;
import com.obbevel.android.aodlib.Views.AODExpandableView;
import com.obbevel.android.aodlib.Views.AODImageView;
import com.obbevel.android.aodlib.Views.AODInputView;
import com.obbevel.android.aodlib.Views.AODMediaInputButton;
import com.obbevel.android.aodlib.Views.AODNavigationView;
import com.obbevel.android.aodlib.Views.AODPasswordView;
import com.obbevel.android.aodlib.Views.AODPlaceHolderView;
import com.obbevel.android.aodlib.Views.AODSearchView;
import com.obbevel.android.aodlib.Views.AODSwipeRefreshLayout;
import com.obbevel.android.aodlib.Views.AODTabView;
import com.obbevel.android.aodlib.Views.AODTextLayoutView;
import com.obbevel.android.aodlib.Views.AODTextView;
import com.obbevel.android.aodlib.Views.AODThumbnailView;
import com.obbevel.android.aodlib.Views.AODTitleBar;
import com.obbevel.android.aodlib.Views.AODVideoFrameView;
import com.obbevel.android.aodlib.Views.AODVideoOverlayLayout;
import com.obbevel.android.aodlib.Views.AODWebView;
import com.obbevel.android.kiwi_android_components.KiwiViewIdResolver;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AODModel implements Parcelable {

    /* implement serialization which will help to preserve state for Fragment/Activity  */
    public static final Parcelable.Creator<AODModel> CREATOR
            = new Parcelable.Creator<AODModel>() {
        // Rebuilds a model from a parcel by way of the private Parcel constructor, so only the
        // model ID and view state come back; data, service and view key stay null.
        public AODModel createFromParcel(Parcel in) {
            return new AODModel(in);
        }

        public AODModel[] newArray(int size) {
            return new AODModel[size];
        }
    };
    /**
     * Tag for every log line in this class, taken from the class's simple name.
     */
    private static final String LOG_TAG = AODModel.class.getSimpleName();
    /**
     * Random UUID assigned at construction. The modal and overlay launchers register the model
     * under this ID and pass it on, so the target screen can look the model up again.
     */
    protected String mModelID;
    /*
        the data attribute is a json object obtained through the server
     */
    protected JSONObject mData;
    protected AODViewState mViewState; //indicate the view state: currently it is navigation view index
    // service
    protected AODModelService mModelService;
    // viewKey
    protected String mViewKey;

    /**
     * Leaves every field null, including the service and data, so any method that reads
     * mModelService or mData needs them set first.
     */
    protected AODModel() {

    }

    public AODModel(AODModelService modelService) {
        this(null, modelService);
    }

    /**
     * The view key is read once, here, from the data. A later change to mData through
     * updateModelData does not refresh mViewKey. The model ID is a fresh UUID for each instance,
     * so two models built from the same JSON still get different IDs.
     */
    public AODModel(JSONObject data, AODModelService modelService) {
        this.mModelService = modelService;
        this.mData = data;
        this.mViewKey = extractViewKey();
        // keep a reference to its modelID;
        this.mModelID = UUID.randomUUID().toString();
    }

    /**
     * Reads fields in the same order writeToParcel writes them: the ID string first, then the view
     * state parcelable.
     */
    private AODModel(Parcel in) {
        this.mModelID = in.readString();
        this.mViewState = in.readParcelable(AODViewState.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        // Only the ID and view state are written. The JSON data and the service are not part of
        // the parcel and must be recovered some other way, for example through the model ID.
        out.writeString(mModelID);
        out.writeParcelable(mViewState, 0);
    }

    /**
     * Applies a server update of the form {"data": {...}}. Updates without a "data" member, or
     * whose "data" is not an object, leave the model unchanged. The whole data object is replaced,
     * not merged.
     */
    public void updateModelData(AODActivity activity, JSONObject modelUpdate) {
        if (modelUpdate.has("data")) {
            JSONObject modelData;
            try {
               modelData = modelUpdate.getJSONObject("data");
            } catch (JSONException je) {
                Log.e(LOG_TAG, "data not found, check Json content: " + modelUpdate.toString(), je);
                return;
            }

            // update the model data cache immediately;
            this.mData = modelData;
            // The view refresh needs a live root view. Without one, the new data is still cached
            // and the views pick it up on the next mapProperties call.
            if (activity != null && activity.getRootView() != null) {
                // synchronize the view states
                String viewKey = extractViewKey();
                // The view key comes from the new data, so an update can address a different view
                // than the one named at construction. mapProperties does nothing if the tagged
                // view is missing or is not an AODView.
                if (viewKey != null) {
                    View targetView = activity.getRootView().findViewWithTag(viewKey);
                    mapProperties(targetView, true);
                }
            }
        }
    }

    /**
     * Overwrites one existing property and never adds a new key. For example, in version 2 with
     * data {"title":{"text":"A"}}, modifyModelData("title","text","B") replaces the nested value.
     * In version 1 the flat key "title.text" is tried first, then a plain "text" key. If neither
     * key exists, nothing changes.
     */
    public void modifyModelData(String viewKey, String key, Object value) {
        try {
            // Structure version 2 nests each view's properties in an object named by its view key.
            // Version 1 stores them under flat "viewKey.property" keys.
            if (mModelService.getJsonDataStructureVersion() >= 2) {
                JSONObject o = mData.optJSONObject(viewKey);
                if (o != null && o.has(key)) {
                    o.put(key, value);
                } else if (mData.has(key)) {
                    // old style data object member
                    mData.put(key, value);
                }
            } else {    // old behavior
                if (mData.has(viewKey + "." + key)) {
                    mData.put(viewKey + "." + key, value);
                } else if (mData.has(key)) {
                    mData.put(key, value);
                }
            }
        } catch (JSONException je) {
            Log.e(LOG_TAG, "model data updating error: " + viewKey + "  " + key + "  " + value, je);
        }
    }

    public void updateModelItemsData(String viewKey, Object value) {
        //e.g. viewKey = tabBar1, key = tabBar1.items
        if(mModelService.getJsonDataStructureVersion() >= 2) {
            // In version 2 the value is cast straight to JSONArray, so callers must pass an array
            // here. An object value is only accepted on the version 1 path.
            updateModelItemsData2(viewKey, (JSONArray)value);
        } else {
            // Version 1 items live under the flat key "<viewKey>.items", for example
            // "tabBar1.items". Nothing happens unless that key already exists in mData.
            final String key = viewKey + ".items";
            // need to pay attention: 'null' mData could cause inconsistence
            if (mData.has(key)) {
                if (value instanceof JSONObject) {
                    // I am not sure if we would update multiple items with different keys
                    JSONArray keysUpdated = ((JSONObject) value).names();
                    // An empty update object has no names, so there is nothing to merge.
                    if (keysUpdated == null) {
                        return;
                    }
                    int count = keysUpdated.length();
                    JSONObject targetItems;
                    try {
                        targetItems = mData.getJSONObject(key);
                    } catch (JSONException je) {
                        Log.e(LOG_TAG, "model data updating error: " + key + "  " + value.toString(), je);
                        return;
                    }
                    // Merges the update member by member into the existing items object. Keys that
                    // are already there are overwritten, new keys are added, and other keys are
                    // kept. A failure on one member is logged, and the loop goes on with the rest.
                    for (int i = 0; i < count; i++) {
                        try {
                            String relativeKey = (String) keysUpdated.get(i);
                            targetItems.put(relativeKey, ((JSONObject) value).get(relativeKey));
                        } catch (JSONException je) {
                            Log.e(LOG_TAG, "model data updating error: " + key + "  " + value.toString(), je);
                        }
                    }
                }
                // An array value replaces the whole items entry instead of merging.
                if (value instanceof JSONArray) {
                    try {
                        mData.put(key, value);
                    } catch (JSONException je) {
                        Log.e(LOG_TAG, "model data updating error: " + key + "  " + value.toString(), je);
                    }
                }
            }
        }
    }

    /**
     * Returns null when there is no data or the data object is empty. It returns "" when the data
     * has members but no readable "viewKey". Callers such as isSpecialViewType treat "" as "no
     * view key".
     */
    private String extractViewKey() {
        String viewKey = null;
        if (mData != null) {
            // The early return makes empty data give null rather than "". So updateModelData skips
            // the view refresh for an empty update.
            if (mData.length() == 0) return null;
            viewKey = "";
            try {
                viewKey = mData.getString("viewKey");
            } catch (JSONException je) {
                // not found
                Log.d(LOG_TAG, "viewKey not found, check Json content");
            }
        }
        return viewKey;
    }

    /**
     * Returns null when "dataKey" is absent or unreadable. Compare getDataKey, which returns the
     * empty string in that case.
     */
    public String extractDataKey() {
        String key = null;
        if (mData != null && mData.has("dataKey")) {
            try {
                key = mData.getString("dataKey");
            } catch (JSONException je) {
                // not found
                Log.d(LOG_TAG, "dataKey not set correctly, check Json content");
            }
        }
        return key;
    }

    /**
     * Builds the view for viewKey from the service's view definitions and attaches it to
     * parentView when one is given. Group types and definitions with "cells" build their children
     * recursively. A missing definition or a missing "type" yields a placeholder view that is not
     * attached to the parent. Each created view is tagged with its view key so that mapProperties
     * and mapStyles can find it with findViewWithTag.
     */
    public View createView(ViewGroup parentView, String viewKey, Parcelable bundle, Context context,AODRootFragmentForViewPager viewPagerFragment) {
        JSONObject view_definitions = null;
        try {
            view_definitions = mModelService.getViews().getJSONObject(viewKey);
        } catch (JSONException je) {
            Log.e(LOG_TAG, "view definition for this viewKey not found: " + viewKey, je);
            View drawingView = new AODPlaceHolderView(context);
            return drawingView;
        }

        String viewType = null;

        // The definition's "type" string picks the concrete view class below. For example
        // {"type":"ListView"} gives a swipe-refresh layout with a list child.
        try {
            viewType = view_definitions.getString("type");
        } catch (JSONException je) {
            Log.e(LOG_TAG, "No view type found for: " + viewKey, je);
            View drawingView = new AODPlaceHolderView(context);
            return drawingView;
        }

        //check if savedInstance is used
        int currentViewId = 0;
        // Fresh IDs are generated only when no saved state is passed. With a saved bundle, every
        // view built in this call keeps ID 0. The recursive calls for cells always pass a null
        // bundle, so child views always get new IDs.
        if(bundle == null) {
            currentViewId = AODViewUtil.generateViewId();
        }

        //Todo search for all the possible cases here and register viewType strings to json keys for AODStyle?
        View renderView;
        // A definition with "cells" is treated as a group even when the service does not list its
        // type as a group. An unknown type there falls back to a container layout, not a
        // placeholder.
        if (view_definitions.has("cells") || mModelService.isViewGroup(viewType)){

            switch (viewType) {
                //Container View
                case "ContainerView": {
                    renderView = new AODContainerViewLayout(context);
                    ((AODContainerViewLayout)renderView).setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
                }
                //Constraint Layout
                case "ConstraintLayout":
                    // The resolver is created before the layout and then pointed at it, because
                    // the layout's constructor takes the resolver. The same two-step wiring is
                    // used for MediaInputButton and ButtonView.
                    KiwiViewIdResolver viewIdResolverForCassowary = new KiwiViewIdResolver();
                    renderView = new AODConstraintLayout(context, viewIdResolverForCassowary);
                    viewIdResolverForCassowary.setContainer((ViewGroup) renderView);

                    renderView.setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
                //MediaInputButton
                case "MediaInputButton": {
                    KiwiViewIdResolver viewIdResolverForMediaInputButton = new KiwiViewIdResolver();
                    renderView = new AODMediaInputButton(context, viewIdResolverForMediaInputButton);
                    viewIdResolverForMediaInputButton.setContainer((ViewGroup) renderView);

                    renderView.setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
                }
                //button View
                case "ButtonView": {
                    KiwiViewIdResolver viewIdResolverForButton = new KiwiViewIdResolver();
                    renderView = new AODButtonView(context, viewIdResolverForButton);
                    viewIdResolverForButton.setContainer((ViewGroup) renderView);

                    renderView.setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
                }
                case "TabView": {
                    renderView = new AODTabView(context);
                    ((AODTabView)renderView).setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
                }
                // ListView and GridView share one swipe-refresh wrapper class. They differ only in
                // the child type passed to its constructor.
                case "ListView":
                    renderView = new AODSwipeRefreshLayout(context, AODSwipeRefreshLayout.ChildType.ListView);
                    ((AODSwipeRefreshLayout)renderView).setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
                case "GridView":
                    renderView = new AODSwipeRefreshLayout(context, AODSwipeRefreshLayout.ChildType.GridLayout);
                    ((AODSwipeRefreshLayout)renderView).setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
                case "ExpandableView": {
                    renderView = new AODExpandableView(context);
                    ((AODExpandableView)renderView).setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
                }
                case "SearchView": {
                    renderView = new AODSearchView(context);
                    renderView.setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
                }
                case "CarouselView": {
                    renderView = new AODCarouselView(context);
                    ((AODCarouselView)renderView).setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
                }
                case "NavigationView": {
                    renderView = new AODNavigationView(context, viewPagerFragment);
                    ((AODNavigationView)renderView).setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
                }
                case "ThumbnailView":
                    renderView = new AODThumbnailView(context);
                    ((AODThumbnailView)renderView).setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
                //Draggable Layout View
                case "DraggableVideoWithPlaylistOverlayView":
                    renderView = new AODVideoOverlayLayout(context);
                    ((AODVideoOverlayLayout)renderView).setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
                default:
                    Log.e(LOG_TAG, "Unknown View Type Used: "+ viewType);
                    renderView = new AODContainerViewLayout(context);
                    ((AODContainerViewLayout)renderView).setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
            }

            // The new group is attached before its cells are created, so each cell's recursive
            // call adds itself to this group. A constraint layout that is not inside another one
            // (no parent, or a parent of another kind) sets up its variable resolver here.
            if (parentView != null) {  //parentView could be put in advance
                parentView.addView(renderView);
            }
            if (renderView instanceof AODConstraintLayout && !(parentView instanceof AODConstraintLayout)) {
                ((AODConstraintLayout) renderView).setupVariableResolver();
            }

            //render sub-views
            if (view_definitions.has("cells")) {
                try {
                    JSONArray cells_definitions = view_definitions.getJSONArray("cells");

                    // Each cell is given only by its "viewKey". Its own type and children come
                    // from its entry in the view definitions, so cells can nest to any depth. The
                    // recursion passes a null view-pager fragment, so only a top-level
                    // NavigationView receives one. A malformed cell stops the loop, and the cells
                    // already built stay attached.
                    for (int i = 0; i < cells_definitions.length(); i++) {
                        JSONObject view = cells_definitions.getJSONObject(i);
                        String cellViewKey = view.getString("viewKey");
                        createView((ViewGroup) renderView, cellViewKey, null, context, null);
                    }
                } catch (JSONException je) {
                    Log.e(LOG_TAG, "cells for viewgroup not set correctly: " + view_definitions.toString(), je);
                }
            }
        }//end of viewgroup
        else { //render actual view (leaf node)
            switch (viewType) {
                case "LabelView": {
                    renderView = new AODTextView(context);
                    ((AODTextView) renderView).setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
                }

                case "TextView": {
                    renderView = new AODTextLayoutView(context);
                    ((AODTextLayoutView)renderView).setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
                }

                case "ImageView":
                    renderView = new AODImageView(context);
                    ((AODImageView)renderView).setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;

                case "InputView":
                    renderView = new AODInputView(context);
                    ((AODInputView)renderView).setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;

                case "PasswordView":
                    renderView = new AODPasswordView(context);
                    ((AODPasswordView)renderView).setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;

                case "VideoView":
                    renderView = new AODVideoFrameView(context);
                    ((AODVideoFrameView)renderView).setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;

                //In case of BrightcoveVideo View
                case "BrightcoveVideoView":
                    // The concrete class for third-party video views comes from the service by
                    // type name and is built by reflection through a (Context) constructor. If no
                    // class is registered, or construction fails, a placeholder view takes its
                    // place, so this case always yields a view.
                    Object obj = null;
                    Class<?> theClass = this.mModelService.getAODSupportClass(viewType);
                    if (theClass != null) {
                        try {
                            obj = theClass.getConstructor(Context.class)
                                    .newInstance(context);
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                    if (obj == null) {
                        renderView = new AODPlaceHolderView(context);
                    } else {
                        renderView = (View) obj;
                    }
                    renderView.setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;

                //In case of KalturaVideoView
                case "KalturaVideoView":
                    //In case of integration with an external library, we should do it in this way to discard original converView.
                    obj = null;
                    theClass = this.mModelService.getAODSupportClass(viewType);
                    if (theClass != null) {
                        try {

                            obj = theClass.getConstructor(Context.class)
                                    .newInstance(context);
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                    if (obj == null) {
                        renderView = new AODPlaceHolderView(context);
                    } else {
                        renderView = (View) obj;
                    }
                    renderView.setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;

                //In case of OoyalaVideoView
                case "OoyalaVideoView":
                    obj = null;
                    theClass = this.mModelService.getAODSupportClass(viewType);
                    if (theClass != null) {
                        try {
                            obj = theClass.getConstructor(Context.class)
                                    .newInstance(context);
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                    if (obj == null) {
                        renderView = new AODPlaceHolderView(context);
                    } else {
                        renderView = (View) obj;
                    }
                    renderView.setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;

                //In case of ThePlatformVideoView
                case "ThePlatformVideoView":
                    obj = null;
                    theClass = this.mModelService.getAODSupportClass(viewType);
                    if (theClass != null) {
                        try {
                            obj = theClass.getConstructor(Context.class)
                                    .newInstance(context);
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                    if (obj == null) {
                        renderView = new AODPlaceHolderView(context);
                    } else {
                        renderView = (View) obj;
                    }
                    renderView.setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;

                // In case of Stripe card View
                case "StripeCardView":
                    obj = null;
                    theClass = this.mModelService.getAODSupportClass(viewType);
                    if(theClass != null) {
                        try {
                            // This type needs a (Context, KiwiViewIdResolver) constructor. The
                            // resolver's container is set to the new object only after
                            // construction succeeds, and the object must be a ViewGroup.
                            KiwiViewIdResolver viewIdResolverForCassowary = new KiwiViewIdResolver();
                            obj = theClass.getConstructor(Context.class, KiwiViewIdResolver.class)
                                    .newInstance(context, viewIdResolverForCassowary);
                            viewIdResolverForCassowary.setContainer((ViewGroup) obj);

                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                    if(obj == null) {
                        renderView = new AODPlaceHolderView(context);
                    } else {
                        renderView = (View) obj;
                    }
                    renderView.setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;

                case "WebView":
                    renderView = new AODWebView(context);
                    ((AODWebView)renderView).setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;

                // login view type
                case "AuthenticationLoginView":
                    // Inflated with a null parent, so the layout's root is not attached here. The
                    // addView call below attaches it.
                    renderView = LayoutInflater.from(context).inflate(R.layout.aod_login, null);
                    renderView.setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;

                // The plain "View" type deliberately renders as a placeholder. The default case
                // does the same and also logs the unknown type.
                case "View":
                    renderView = new AODPlaceHolderView(context);
                    renderView.setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
                default:
                    Log.e(LOG_TAG, "Unknown View Type Used: "+ viewType);
                    renderView = new AODPlaceHolderView(context);
                    renderView.setId(currentViewId);
                    renderView.setTag(viewKey);
                    break;
            }

            //Hierarchy relation keeps (viewKey)
            if (parentView != null) {
                // Leaf views are attached after they are fully built. Group views, by contrast,
                // are attached before their cells are created.
                parentView.addView(renderView);
            } else {
                // The constraint-layout resolver setup for a parentless leaf mirrors the group
                // path above. Only leaf types that are constraint layouts get it.
                if (renderView instanceof AODConstraintLayout) {
                    ((AODConstraintLayout) renderView).setupVariableResolver();
                }
            }

        } //end of viewtype: leaf
        return renderView;
    }

    public void mapProperties(View rootView, boolean isUpdating) {

        // Structure version 2 and above use mapProperties2. The code below handles flat
        // "viewKey.property" data keys and is used only for versions below 2.
        if (mModelService.getJsonDataStructureVersion() >= 2) {
            mapProperties2(rootView, isUpdating);
        } else {
            // old behavior
            if (rootView == null || mData == null || !(rootView instanceof AODView)) return;

            // Collects properties per target view key first and then hands each view its whole map
            // at once, so a view gets a single set or update call.
            HashMap<String, HashMap<String, Object>> viewPropertyMap = new HashMap<>();
            JSONArray dataKeys = mData.names();
            if (dataKeys == null) return;

            //upper key could be dataSetKey, but we use re-verse engineering for its related viewKey
            String upperKey = extractDataKey();

            // Each data key is sorted into a view and a property. For data
            // {"viewKey":"card","title.text":"Hi","thumbnail":"u"}: "title.text" maps to view
            // "title" with property "text", while "thumbnail" and "viewKey" itself map to view
            // "card" under their own names.
            int count = dataKeys.length();
            for (int i = 0; i < count; i++) {
                String dataKey = null;
                try {
                    dataKey = dataKeys.getString(i);
                } catch (JSONException je) {
                    Log.e(LOG_TAG, "Data item: " + i + " not set correctly: " + dataKeys.toString(), je);
                }

                if (dataKey != null) {  //must have asserted it.
                    String viewKey = null;
                    String propertyName = null;

                    // make sure we realize the restriction on key names: among different view types
                    // e.g. for TextField View, we only have viewKey.field/text other than viewKey : field/text in InputView
                    String[] comp = dataKey.split("\\.");
                    // Only keys with exactly one dot are split. A key like "a.b.c" falls to the
                    // else branch and becomes a property named "a.b.c" on the model's own view.
                    if (comp.length == 2) {

                        // TO make sure it is only for TextField/Input View
                        if ((rootView instanceof AODSearchView || rootView instanceof AODConstraintLayout) && (comp[1].equals("field") || comp[1].equals("text"))) {
                            //assure that we are talking about viewGroups instead
                            try {
                                // For a search view or constraint layout root, a "field" or "text"
                                // key is also copied, under its full dotted name, into the map of
                                // the model's own view. Its normal mapping to comp[0] still
                                // happens right after.
                                viewKey = mData.getString("viewKey");
                            } catch (JSONException je) {
                                Log.e(LOG_TAG, "viewKey not found: " + mData.toString(), je);
                                continue;
                            }
                            HashMap<String, Object> propertyMap = viewPropertyMap.get(viewKey);
                            if (propertyMap == null) {
                                propertyMap = new HashMap<>();
                                propertyMap.put("model", this);
                                viewPropertyMap.put(viewKey, propertyMap);
                            }
                            try {
                                if (mData.get(dataKey) instanceof String) {
                                    propertyMap.put(dataKey, mData.getString(dataKey));
                                }
                            } catch (JSONException je) {
                                Log.e(LOG_TAG, "json content error: " + dataKey + " not found!", je);
                            }
                        }
                        viewKey = comp[0];
                        propertyName = comp[1];
                    } else {
                        // make sure it is viewKey: Top Bar/Tab Bar
                        try {
                            // A key without a dot needs the model's own "viewKey". If that is
                            // missing, the key is skipped.
                            viewKey = mData.getString("viewKey");
                            propertyName = dataKey;
                        } catch (JSONException je) {
                            Log.e(LOG_TAG, "viewKey not found: " + mData.toString(), je);
                            continue;
                        }
                    }

                    // Bind external data with view by keys
                    HashMap<String, Object> propertyMap = viewPropertyMap.get(viewKey);
                    // A new map starts with the model itself under "model", so every target view
                    // can reach its source model.
                    if (propertyMap == null) {
                        propertyMap = new HashMap<>();
                        propertyMap.put("model", this);
                    }

                    try {

                        // The data key of the whole model is added once per view map, and only
                        // when it is non-empty. An existing "dataKey" entry is not replaced.
                        String value = upperKey;
                        if (value != null && !value.equals("") && !propertyMap.containsKey("dataKey")) {
                            propertyMap.put("dataKey", value);
                        }

                        // set data content:if content is String or JsonOBject or JsonArray
                        if (mData.get(dataKey) instanceof String) {
                            // The value types are tested in a fixed order. Strings come first.
                            // Next come objects, which become sub-models unless the service lists
                            // the key as predefined. Then arrays under keys containing "items"
                            // become AODModel arrays, other arrays stay raw, and booleans are
                            // kept. Numbers and JSON null are not mapped.
                            propertyMap.put(propertyName, mData.getString(dataKey));
                        } else if (mData.get(dataKey) instanceof JSONObject && !mModelService.hasPredefinedProperty(dataKey)) {
                            // have some exceptions: such as filter
                            AODModel subModel = new AODModel(mData.getJSONObject(dataKey),mModelService);
                            // A predefined object key falls through to the array and boolean
                            // tests. Since it is neither, no property is set for it.
                            propertyMap.put(propertyName, subModel);
                        } else if (dataKey.contains("items") && mData.get(dataKey) instanceof JSONArray) {

                            // Each element must be a JSON object. A non-object element throws, and
                            // the catch below then drops this whole key.
                            JSONArray subDataArray = mData.getJSONArray(dataKey);
                            int size = subDataArray.length();
                            // TODO: This is to keep the original design to support
                            // AODSpinnerAdapter(AODModel[] data)
                            // other data source type should be supported and converted to an AODModel[]
                            AODModel[] subModelArray = new AODModel[size];
                            for (int j = 0; j < size; j++) {
                                JSONObject data = subDataArray.getJSONObject(j);
                                AODModel subModel = new AODModel(data,mModelService);
                                subModelArray[j] = subModel;
                            }
                            propertyMap.put(propertyName, subModelArray);
                        } else if (mData.get(dataKey) instanceof JSONArray) {
                            propertyMap.put(propertyName, mData.getJSONArray(dataKey));
                        } else if (mData.get(dataKey) instanceof Boolean) {
                            propertyMap.put(propertyName,mData.getBoolean(dataKey));
                        }

                        //Special handling for TextView involving multiple sub labels
                        // AODTextLayoutData
                        if ((rootView.findViewWithTag(viewKey)) instanceof AODTextLayoutView && (dataKey.contains("items"))){
                            // A text layout view receives its items as the raw JSON value. This
                            // overwrites the AODModel array stored just above.
                            propertyMap.put(propertyName, mData.get(dataKey));
                        }

                        viewPropertyMap.put(viewKey,propertyMap);
                    } catch (JSONException je) {
                        Log.e(LOG_TAG, "property not set correctly: " + mData.toString(), je);
                    }
                }
            }

            // now set corresponding properties by view relative
            for (String key : viewPropertyMap.keySet()) {
                // Maps whose view key has no tagged descendant under rootView are dropped. The
                // cast assumes every tagged view found is an AODView.
                View view = rootView.findViewWithTag(key);
                if (view != null) {
                    AODView targetView = (AODView) view;
                    // isUpdating picks between the first binding (setAODData) and a refresh after
                    // new server data (onModelDataUpdated).
                    if (isUpdating) {
                        targetView.onModelDataUpdated(viewPropertyMap.get(key));
                    } else {
                        targetView.setAODData(viewPropertyMap.get(key));
                    }
                }
            }
        }
    }

    public void mapStyles(View rootView) {

        // Registers the styles found in rootView's definition and in its cells' definitions, then
        // applies the default and valid styles. A title bar is looked up by the model's view key,
        // and every other view by its tag.
        if (rootView == null || !(rootView instanceof AODView)) return;

        String curViewKey;
        if (rootView instanceof AODTitleBar) {
            curViewKey = getViewKey();
        } else {
            curViewKey = (String) rootView.getTag();
        }
        // cache check
        boolean validCache = false;
        // if not hit, search for style works
        if (!validCache) {
            JSONObject view_definitions;
            // search the styles by views: in this case, rootView has a viewKey key
            try {
                // Any definition key containing "style" is a style entry. The key text itself is
                // parsed into the conditions under which that style applies. Keys that fail to
                // parse are logged and skipped.
                view_definitions = mModelService.getViews().getJSONObject(curViewKey);
                JSONArray viewStyles = view_definitions.names();
                int count = viewStyles.length();
                for (int i = 0; i < count; i++) {
                    String viewStyle = viewStyles.getString(i);
                    if (viewStyle.contains("style")) {

                        HashSet<AODStyle.Condition> conditions = null;
                        try {
                            conditions = (HashSet) AODParsers.styleConditionParser().parse(viewStyle);
                        } catch (Exception je) {
                            Log.e(LOG_TAG, "style not set correctly: " + view_definitions.toString(), je);
                        }
                        if (conditions != null) {
                            JSONObject style = view_definitions.getJSONObject(viewStyle);
                            AODStyle aodStyle = new AODStyle(style);
                            aodStyle.setStyleCondition(viewStyle, conditions);
                            ((AODView) rootView).registerStyleToAODView(aodStyle);
                        }
                    }
                }
            } catch (JSONException je) {
                Log.e(LOG_TAG, "style for view: " + curViewKey + " error", je);
                return;
            }
            // we attempt to the get default style from global design file for the specific view
            AODStyle style = AODStyleEngine.getDefaultStyle((AODView) rootView);
            // if valid_style == null, then defaultStyle should be nil too.
            if (style != null) {
                ((AODView) rootView).setAODStyle(style);
            }

            //we further check if there are any valid styles for viewstates (different design variations) or valid ca constraints
            AODStyle valid_style = ((AODView) rootView).getValidStyle();
            // The engine's default style is applied first, and then the view's own valid style
            // overrides it when there is one and it is a different object. The valid style is
            // chosen by the view from the styles registered above.
            if (valid_style != null && valid_style != style) {
                ((AODView) rootView).setAODStyle(valid_style);
            }

            //for imageviews, however, we should consider the case with null default_style and null valid_style, a default static placeholder should be correspondingly set
            if (style == null && valid_style == null) {
                // When neither a default nor a valid style exists, an image view still receives a
                // null style, unlike other views, which are left untouched.
                if (rootView instanceof AODImageView) {
                    ((AODImageView) rootView).setAODStyle(null);
                }
            }

            // now let's further try search sub cells if there are any valid styles
            String cellKey;
            View cell;
            // A cell is first styled by the recursive call from its own view definition. Then the
            // style entries written in this parent's cell entry are registered on it, and the
            // default and valid styles are reapplied so those parent-level styles can take effect.
            if (view_definitions.has("cells")) {
                JSONArray cells_definitions = null;
                try {
                    cells_definitions = view_definitions.getJSONArray("cells");
                } catch (JSONException je) {
                    Log.e(LOG_TAG, "cells for view: " + curViewKey + " error", je);
                    return;
                }
                for (int i = 0; i < cells_definitions.length(); i++) {
                    JSONObject cell_style_definitions = null;
                    try {
                        cell_style_definitions = cells_definitions.getJSONObject(i);
                        cellKey = cell_style_definitions.getString("viewKey");
                    } catch (JSONException je) {
                        Log.e(LOG_TAG, "cells for view: " + curViewKey + " error", je);
                        return;
                    }
                    cell = rootView.findViewWithTag(cellKey);
                    // cache valid-style check first using similar technique as above
                    mapStyles(cell);
                    // A JSON error while reading a cell or one of its style keys ends the whole
                    // method, so later cells are not styled. A style key that fails to parse is
                    // only logged.
                    String cellStyleKey;
                    // Names of the cell entry inside the parent's "cells" array, not of the cell's
                    // own view definition. This is how a parent can add styles that apply only to
                    // that child.
                    JSONArray cStyles = cell_style_definitions.names();
                    for (int j = 0; j < cStyles.length(); j++) {
                        try {
                            cellStyleKey = cStyles.getString(j);
                        } catch (JSONException je) {
                            Log.e(LOG_TAG, "cells for view: " + curViewKey + " error", je);
                            return;
                        }
                        if (cellStyleKey.contains("style")) {
                            HashSet<AODStyle.Condition> c = null;
                            try {
                                c = (HashSet) AODParsers.styleConditionParser().parse(cellStyleKey);
                            } catch (Exception je) {
                                Log.d(LOG_TAG, cellStyleKey);
                            }
                            if (c != null) {
                                if (cell instanceof AODView) {
                                    try {
                                        AODStyle aodStyle = new AODStyle(cell_style_definitions.getJSONObject(cellStyleKey));
                                        aodStyle.setStyleCondition(cellStyleKey, c);
                                        ((AODView) cell).registerStyleToAODView(aodStyle);
                                    } catch (JSONException je) {
                                        Log.e(LOG_TAG, "cells for view: " + curViewKey + " error", je);
                                    }
                                }

                            }

                        }
                    }

                    // Same default-then-valid order as for the root view, using the style
                    // variables declared above for the root.
                    if (cell instanceof AODView) {

                        //recursive call has helped to set the style for the cells
                        // we attempt to the get default style from global design file for the specific view
                        style = AODStyleEngine.getDefaultStyle((AODView) cell);
                        // if valid_style == null, then defaultStyle should be nil too.
                        if (style != null) {
                            ((AODView) cell).setAODStyle(style);
                        }

                        //we further check if there are any valid styles for viewstates (different design variations) or valid ca constraints
                        valid_style = ((AODView) cell).getValidStyle();
                        if (valid_style != null && valid_style != style) {
                            ((AODView) cell).setAODStyle(valid_style);
                        }

                        //for imageviews, however, we should consider the case with null default_style and null valid_style, a default static placeholder should be correspondingly set
                        if (style == null && valid_style == null) {
                            if (cell instanceof AODImageView) {
                                ((AODImageView) cell).setAODStyle(null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the view key has no definition. Returns "View" when a definition exists
     * but has no "type".
     */
    public String getViewType(String viewKey) {

        JSONObject viewDefinitions = null;
        String viewType = null;

        try {
            viewDefinitions = mModelService.getViews().getJSONObject(viewKey);
        } catch (JSONException je) {
            Log.e(LOG_TAG, "view definition for this viewKey not found: " + viewKey, je);
        }

        if (viewDefinitions != null) {
            try {
                // return all components' type
                viewType = viewDefinitions.getString("type");
            } catch (JSONException je) {
                Log.e(LOG_TAG, "No view type found for: " + viewKey, je);
                viewType = "View";
            }
        }

        return viewType;
    }

    /**
     * Handles the view types that the service marks as special by acting at once, and returns true
     * for every special type, even one matched by none of the branches below. A NavigationView
     * forwards the question to a model built from its first item. All other cases return false. A
     * model whose view key is the empty string is never special.
     */
    public boolean isSpecialViewType(View sourceView) {
        // make sure we assess the viewType accurately
        if (!mViewKey.equals("")) {
            // get view types definition: name: ContainerView, ItemView, ListView, GridView
            String viewType = getViewType(mViewKey);
            // The branches are independent checks, not else-ifs, but each compares the same type
            // string, so at most one fires.
            if (mModelService.isSpecialView(viewType)) {
                // Opens the URL through the system ACTION_VIEW intent. Version 1 reads
                // "<viewKey>.url", while version 2 reads the "url" member of the nested view
                // object.
                if (viewType.equals("BrowserView")) {
                    String url = null;
                    try {
                        if(mModelService.getJsonDataStructureVersion() < 2) {
                            url = mData.getString(mViewKey + ".url");
                        } else if(mModelService.getJsonDataStructureVersion() >= 2) {
                            url = getJsonObjectMemberString(mData, mViewKey, "url");
                        }
                    } catch (JSONException je) {
                        Log.e(LOG_TAG, "browser url not set correctly for item: " + mData.toString(), je);
                    }
                    if (url != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        sourceView.getContext().startActivity(intent);
                    }
                }
                // The source view's context must be an AODActivity. The whole data object travels
                // to the player screen as a JSON string extra.
                if (viewType.equals("YouTubeVideoView")) {
                    AODActivity context = (AODActivity) sourceView.getContext();
                    Intent intent = new Intent(context.getApplication(), AODYoutubeActivity.class);
                    intent.putExtra("data", mData.toString());
                    context.startActivity(intent);
                }
                if (viewType.equals("ShareView")) {
                    JSONObject sharingContent = null;
                    try {
                        // Unlike the URL, the share and button keys are read in flat
                        // "<viewKey>.share" and "<viewKey>.buttons" form for every structure
                        // version.
                        sharingContent = mData.getJSONObject(mViewKey + ".share");
                    } catch (JSONException je) {
                        Log.e(LOG_TAG, "share content not found: " + mData.toString(), je);
                    }
                    if (sharingContent != null) {
                        AODActivity context = (AODActivity) sourceView.getContext();
                        BottomSheet.Builder builder = new BottomSheet.Builder(context).grid().title("Where do you want to share...");
                        builder = AODViewUtil.getShareActions(builder, sharingContent, context);
                        if (builder != null) {
                            builder.build().show();
                        }
                    }
                }
                if(viewType.equals("ActionView")) {
                    JSONArray buttons = mData.optJSONArray(mViewKey + ".buttons");
                    if(buttons != null) {
                        AODActivity context = (AODActivity) sourceView.getContext();
                        BottomSheet.Builder builder = new BottomSheet.Builder(context, R.style.BottomSheet_StyleDialog).title("Select an action");
                        builder = AODViewUtil.getBottomActionSheet(builder, buttons, context);
                        if (builder != null) {
                            builder.build().show();
                        }
                    }
                }
                return true;
            } else if ("NavigationView".equals(viewType)) {
                // getting the items data
                // delegate to its sub item model
                JSONArray items = getItemsData();
                // Only the first navigation item is checked. An empty or missing items array ends
                // in false.
                if (items != null) {
                    if (items.length() > 0) {
                        try {
                            // isSpecialViewType works mainly for the navigationItem model instead of the view model
                            AODModel subItemModel = new AODModel(items.getJSONObject(0),mModelService);
                            return subItemModel.isSpecialViewType(sourceView);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return false;
    }

    public AODModel getNavigationModel() {
        // Fetching data from "navigationItem" item
        JSONObject navigationItem = null;
        AODModel navigationModel = null;
        // If "navigationItem" exists but is not an object, a model with null data is still
        // returned. It is null only when the key is absent.
        if (mData.has("navigationItem")) {
            try {
                navigationItem = mData.getJSONObject("navigationItem");
            } catch (JSONException je) {
                Log.e(LOG_TAG, "navigationItem is not set correctly, please check Json content: " + mData.toString(), je);
            }
            navigationModel = new AODModel(navigationItem,mModelService);
        }
        return navigationModel;
    }

    public AODMenuModel getMenuModel() {
        // Fetching data from "menuItems" item
        JSONArray menuItems = null;
        JSONObject actions = null;

        // Always returns a menu model. When "menuItems" is missing, both the items and the actions
        // passed in are null.
        if (mData.has("menuItems")) {
            try {
                menuItems = mData.getJSONArray("menuItems");
            } catch (JSONException je) {
                Log.e(LOG_TAG, "menuItems is not set correctly, please check Json content: " + mData.toString(), je);
            }
            actions = getActionsData();
        }
        // creat menu model and pass in actions
        AODMenuModel menuModel = new AODMenuModel(menuItems, actions, this);
        return menuModel;
    }

    public AODModel getTabModel() {
        // Fetching data from "tabItem" item
        JSONObject tabButton;
        AODModel tabModel = null;
        // The model's own "tabItem" wins. Only if it is absent or unreadable does a NavigationView
        // fall back to the "tabItem" of its first item.
        if (mData.has("tabItem")) {
            try {
                tabButton = mData.getJSONObject("tabItem");
            } catch (JSONException je) {
                tabButton = null;
                Log.e(LOG_TAG, "tab item not set correctly: " + mData, je);
            }
            if (tabButton != null) {
                tabModel = new AODModel(tabButton,mModelService);
                return tabModel;
            }
        }

        // The items array is found under "<viewKey>.items" in version 1 and under the nested view
        // object's "items" in version 2.
        if ("NavigationView".equals(getViewType(mViewKey))) {

            JSONArray array = null;
            try {
                if(mModelService.getJsonDataStructureVersion() < 2) {
                    array = mData.getJSONArray(mViewKey + ".items");
                } else if(mModelService.getJsonDataStructureVersion() >= 2) {
                    array = getJsonObjectItemsArray(mData, mViewKey);
                }
            } catch (JSONException je) {
                Log.e(LOG_TAG, "NavigationView not set correctly, please double check your json: " + mData.toString(), je);
            }

            JSONObject object = null;
            if (array != null) {
                try {
                    object = array.getJSONObject(0);
                } catch (JSONException je) {
                    Log.e(LOG_TAG, "NavigationView not set correctly, please double check your json: " + mData.toString(), je);
                }
                if (object != null) {
                    if (object.has("tabItem")) {
                        try {
                            tabButton = object.getJSONObject("tabItem");
                        } catch (JSONException je) {
                            tabButton = null;
                            Log.e(LOG_TAG, "tab item not set correctly: " + object, je);
                        }
                        if (tabButton != null) {
                            tabModel = new AODModel(tabButton,mModelService);
                            return tabModel;
                        }
                    }
                }
            }
        }
        return null;
    }

    public AODModel getNavigationDrawerItemModel() {
        // Fetching data from "menuItem" item
        AODModel navigationDrawerItemModel = null;

        // Unlike getTabModel there is no early return. For a NavigationView, a "menuItem" on the
        // first item replaces the model built from this model's own "menuItem".
        if (mData.has("menuItem")) {
            JSONObject menuObject = null;
            try {
                menuObject = mData.getJSONObject("menuItem");
            } catch (JSONException je) {
                Log.e(LOG_TAG, "menu item not set correctly: " + mData, je);
            }
            if (menuObject != null) {
                navigationDrawerItemModel = new AODModel(menuObject,mModelService);
            }
        }

        if ("NavigationView".equals(getViewType(mViewKey))) {

            JSONArray array = null;
            try {
                if(mModelService.getJsonDataStructureVersion() < 2) {
                    array = mData.getJSONArray(mViewKey + ".items");
                } else if(mModelService.getJsonDataStructureVersion() >= 2) {
                    array = getJsonObjectItemsArray(mData, mViewKey);
                }
            } catch (JSONException je) {
                Log.e(LOG_TAG, "NavigationView not set correctly, please double check your json: " + mData.toString(), je);
            }

            JSONObject object = null;
            if (array != null) {
                try {
                    object = array.getJSONObject(0);
                } catch (JSONException je) {
                    Log.e(LOG_TAG, "NavigationView not set correctly, please double check your json: " + mData.toString(), je);

                }
                if (object != null) {
                    if (object.has("menuItem")) {
                        JSONObject menuObject = null;
                        try {
                            menuObject = object.getJSONObject("menuItem");
                        } catch (JSONException je) {
                            menuObject = null;
                            Log.e(LOG_TAG, "menu item not set correctly: " + object, je);
                        }
                        if (menuObject != null) {
                            navigationDrawerItemModel = new AODModel(menuObject,mModelService);
                        }
                    }
                }
            }
        }
        return navigationDrawerItemModel;
    }

    // add action handler
    public boolean setClickAction(Context context, View sourceView) {

        // if view is in convertView mode: click will show up in-place or stretching it: e.g. display more lines or even changing constraint(frame size for other views )
        if (sourceView instanceof AODDynamicExpandableView && ((AODDynamicExpandableView) sourceView).isDynamic()) {
            // A dynamic expandable source view short-circuits the action lookup. It opens the
            // expanding-view screen and reports true. The context must be an AODActivity.
            AODActivity activityContext = (AODActivity) context;
            //todo: in-place / stretching
            AODDynamicExpandableView dynamicTextView = (AODDynamicExpandableView) sourceView;
            startNewViewWithExpandingViewMode(activityContext, dynamicTextView, null);
            return true;
        }
        // Even if we know it could be a special viewType, we should still attempt to follow established routines and parse the action itself
		boolean hasActions = mData.has("actions");
        // Actions are tried in a fixed priority: "<sourceTag>.click", then "click", then "submit".
        // The first one present is performed and the rest are ignored. Example: with tag "btn1"
        // and actions {"btn1.click":…, "click":…}, only "btn1.click" runs.
        try {
            if (hasActions) {
                // get all actions: assume here: click, submit and other actions could exist at the same level.
                JSONObject actions = mData.getJSONObject("actions");
                // make sure the tag exists for matching top bar's buttons, tab bar items and items of all other views
                // this could be generic only if the input View is a top/tableview, or top/tabbar
                // in that case, the input source could be registered against a button other than a
                // click event for the simple view
                if (sourceView.getTag() != null && actions.has(sourceView.getTag().toString() + ".click")) {
                    // The tag-specific click lets one actions object serve several child views,
                    // such as bar buttons, that share this model.
                    JSONObject click;
                    try {
                        click = actions.getJSONObject(sourceView.getTag().toString() + ".click");
                    } catch (JSONException je) {
                        Log.e(LOG_TAG, "actions for item not set correctly: " + actions.toString() + ": " + sourceView.getTag(), je);
                        return false;
                    }

                    //now we need to perform action based on the set action id
                    // let's carry current model with it for the view controller
                    HashMap<String, Object> actionCarryOver = new HashMap<>();
                    actionCarryOver.put("model", this);

                    AODViewUtil.performClickAction(click, sourceView, actionCarryOver);
                } else if (actions.has("click")) {
                    JSONObject click;
                    try {
                        click = actions.getJSONObject("click");
                    } catch (JSONException je) {
                        Log.e(LOG_TAG, "actions for item not set correctly: " + actions.toString(), je);
                        return false;
                    }

                    //now we need to perform action based on the set action id
                    // let's carry current model with it for the view controller
                    HashMap<String, Object> actionCarryOver = new HashMap<>();
                    actionCarryOver.put("model", this);

                    AODViewUtil.performClickAction(click, sourceView, actionCarryOver);
                } else if (actions.has("submit")) {
                    JSONObject submit;
                    try {
                        submit = actions.getJSONObject("submit");
                    } catch (JSONException je) {
                        Log.e(LOG_TAG, "actions for item not set correctly: " + actions.toString(), je);
                        return false;
                    }
                    AODViewUtil.performSubmitAction(submit, this, sourceView);
                }
            }
        } catch (JSONException je) {
            Log.e(LOG_TAG, "actions for item not set correctly: " + mData.toString(), je);
        }
        // Every path other than the dynamic expandable view returns false, even when an action was
        // performed.
        return false;
    }

    // do nothing if nothing could be matched
    public void performAutoPlayAction(View sourceView) {
        // Looks only for "actions.autoPlay" and does nothing when it is missing.
        boolean hasActions = mData.has("actions");
        try {
            if (hasActions) {
                // get all actions: assume here: click, submit and other actions could exist at the same level.
                JSONObject actions = mData.getJSONObject("actions");
                if (actions.has("autoPlay")) {
                    JSONObject autoPlay;
                    try {
                        autoPlay = actions.getJSONObject("autoPlay");
                        // The flag is written into the stored action object, so it stays in this
                        // model's data after the call.
                        autoPlay.put("autoPlay", true);
                    } catch (JSONException je) {
                        Log.e(LOG_TAG, "auto play action not set correctly: " + actions.toString(), je);
                        return;
                    }

                    //now we need to perform action based on the set action id
                    // let's carry current model with it for the view controller
                    HashMap<String, Object> actionCarryOver = new HashMap<>();
                    actionCarryOver.put("model", this);

                    AODViewUtil.performActionBasedOnActionID(autoPlay,sourceView,actionCarryOver);
                }
            }
        } catch (JSONException je) {
            Log.e(LOG_TAG, "actions for item not set correctly: " + mData.toString(), je);
        }
    }

    /**
     * Reads the flat key "title.text" for every structure version and returns "" when it is
     * absent.
     */
    public String getTitleText() {
        String titleText = "";
        if (mData.has("title.text")) {
            try {
                titleText = mData.getString("title.text");
            } catch (JSONException je) {
                Log.e(LOG_TAG, "Information for tabItemis missing, Please double check your Json content: " + mData.toString(),je);
            }
        }
        return titleText;
    }

    public String getThumbnail() {
        // Fetching data from "thumbnail" item
        String thumbnail = null;
        if (mData.has("thumbnail")) {
            try {
                thumbnail = mData.getString("thumbnail");
            } catch (JSONException je) {
                Log.e(LOG_TAG, "thumbnail is not found, Please check you json content: " + mData.toString(), je);
            }
        }
        return thumbnail;
    }

    /**
     * Version 1 reads "<viewKey>.delegate". Version 2 reads the "delegate" member of the nested
     * view object, where a missing member throws and is logged, leaving null.
     */
    public String getThumbnailDelegateViewKey() {
        // Fetching data from "delegate item"
        // getting thumbnail by "delegate" item should be earlier than getting thumbnail by "navigationView items"
        String delegateViewKey = null;
        try {
            if(mModelService.getJsonDataStructureVersion() < 2){
                if (mData.has(mViewKey + ".delegate")) {
                    delegateViewKey = mData.getString(mViewKey + ".delegate");
                }
            } else if(mModelService.getJsonDataStructureVersion() >= 2) {
                delegateViewKey = getJsonObjectMemberString(mData, mViewKey, "delegate");
            }
        } catch (JSONException je) {
            Log.e(LOG_TAG, "delegate is not found, Please check json content: " + mData.toString(), je);
        }

        // if the model is of type NavigationView, block delegate, go to its sub model
        if (getViewType(getViewKey()) != null && getViewType(getViewKey()).equals("NavigationView")) {

            JSONArray items = null;
            JSONObject tempNavigationModel;
            AODModel navigationModel;

            // For a NavigationView, the delegate of the first item replaces any delegate found
            // above. That item is asked recursively, so nested navigation views resolve to their
            // first leaf's delegate. If the lookup throws, the value found above is kept.
            try {
                if(mModelService.getJsonDataStructureVersion() < 2) {
                    items = mData.getJSONArray(getViewKey() + ".items");
                } else if(mModelService.getJsonDataStructureVersion() >= 2) {
                    items = getJsonObjectItemsArray(mData, getViewKey());
                }
                // only use the first sub-item's thumbnail for navigation View
                // need to change in future
                tempNavigationModel = items.getJSONObject(0);
                navigationModel = new AODModel(tempNavigationModel,mModelService);
                delegateViewKey = navigationModel.getThumbnailDelegateViewKey();

            } catch (JSONException je) {
                Log.e(LOG_TAG, "delegate is not found, Please check you json content: " + mData.toString(), je);
            }
        } // function end here - no second level if delegate not found.
        return delegateViewKey;
    }

    /**
     * The starting mode is MODAL, or PUSH when the application's default presentation mode is 1. A
     * "presentationMode" string overrides it. Unknown strings give DEFAULT, and an unreadable
     * value keeps the application default.
     */
    public PresentationMode getPresentationMode() {
        // Fetching data from "presentationMode" item
        PresentationMode presentationMode = PresentationMode.MODAL;
        if(AODApplication.getDefaultPresentationMode() == 1) {
            presentationMode = PresentationMode.PUSH;
        }

        if (mData.has("presentationMode")) {
            // what if the presentation Mode does not match any of the following
            String type = null;
            try {
                type = mData.getString("presentationMode");
            } catch (JSONException je) {
                Log.e(LOG_TAG, "presentationMode is not found, please check your json content: " + mData.toString(), je);
                return presentationMode;
            }
            switch (type) {
                case "overlay":
                    presentationMode = PresentationMode.OVERLAY;
                    break;
                case "modal":
                    presentationMode = PresentationMode.MODAL;
                    break;
                case "push":
                    presentationMode = PresentationMode.PUSH;
                    break;
                case "videoPlaylistOverlay":
                    presentationMode = PresentationMode.VIDEO_PLAYLIST_OVERLAY;
                    break;
                default:
                    presentationMode = PresentationMode.DEFAULT;
                    break;
            }
        }
        return presentationMode;
    }


    /**
     * Only a carousel delegate is handled. Its adapter's collection data is stored in the
     * service's router under the delegate key, and the activity records that key. Non-carousel
     * targets and non-activity contexts are ignored.
     */
    public void prepareThumbnailDelegate(Context context) {
        String delegateViewKey = getThumbnailDelegateViewKey();
        // only carousel view now

        if (delegateViewKey != null && context instanceof AODActivity) {
            View target = ((AODActivity) context).getRootView().findViewWithTag(delegateViewKey);
            if (target instanceof AODCarouselView) {
                AODCarouselViewAdapter carouselViewAdapter = (AODCarouselViewAdapter) (((AODCarouselView) target).getAdapter());
                //store collectionData
                AODCollectionData collectionData = carouselViewAdapter.getCollectionData();
                AODModelService.getInstance(context).putEntryInCollectionDataRouter(delegateViewKey, collectionData);
                ((AODActivity) context).addCollectionDataKey(delegateViewKey);
            }
        }
    }


    //overlay Mode startNewViewWithoutRouting
    public void startNewViewWithOverlayMode(AODActivity contextActivity,HashMap<String, Object> carryOverData) {
        // The model is registered under its ID before the fragment is created, because the
        // fragment receives only the ID.
        FragmentManager fm = contextActivity.getSupportFragmentManager();

        // Begin a fragment transaction.
        FragmentTransaction ft = fm.beginTransaction();

        AODModelService.getInstance(contextActivity).registerModel(this.mModelID, this);
        AODOverlayFragment om = AODOverlayFragment.newInstance(mModelID);

        om.show(ft, "overlayFragment");
    }

    //VideoPlayList Overlay Mode startNewViewWithoutRouting:
    //like a webview, code will open a draggable VideoPlayList View, which could be moved around by the user
    public void startNewViewWithVideoPlaylistOverlayMode(AODActivity sourceActivity) {
        //This locates in AODRootView
        sourceActivity.getRootView().addVideoPlaylistOverlayView(this, AODViewUtil.generateViewId(), true, false);
    }

    // presentMode = modal : escapeable page
    public void startNewViewWithModalMode(AODActivity contextActivity, boolean isNavigationView, HashMap<String, Object> carryOverData) {

        // The content activity gets the model ID, not the model, so registration must happen
        // before the activity starts.
        Intent intent = new Intent(contextActivity, AODContentActivity.class);
        AODModelService.getInstance(contextActivity).registerModel(this.mModelID,this);
        intent.putExtra("modelID", this.mModelID); //pass it in.
        intent.putExtra("triggeredFromNavigationView", isNavigationView);

        //parse searchView data to searchActivity data and resultsCount
        if (carryOverData != null) {
            // Only a String "data" entry and an Integer "resultsCount" entry are forwarded.
            // Entries of any other type are dropped.
            if ((carryOverData.get("data") instanceof String)) {
                intent.putExtra("data", (String) carryOverData.get("data"));
            }
            if (carryOverData.get("resultsCount") instanceof Integer) {
                intent.putExtra("resultsCount", ((Integer) carryOverData.get("resultsCount")).intValue());
            }
        }
        contextActivity.startActivity(intent);
    }

    // presentMode = expanding view: present in-place or stretching
    // such as Instagram Layout : e.g. for gridLayout, if expanded mode could mean taking more space with image + text
    public static void startNewViewWithExpandingViewMode(AODActivity contextActivity, AODDynamicExpandableView presentingView, HashMap<String, Object> carryOverData) {

        // The router key is the tag of the presenting view's grandparent, so the view must sit two
        // levels below a tagged view.
        String articleGalleryLayoutViewKey = ((View) ((View) presentingView).getParent().getParent()).getTag().toString();
        //update collections of the view : and use tag name as the key
        //presentingView's collectionData could either be inherited or dynamically prepopulated during the render.
        presentingView.getCollectionData().setCurrentItem(presentingView.getItemIndex());
        AODModelService.getInstance(contextActivity).putEntryInCollectionDataRouter(articleGalleryLayoutViewKey, presentingView.getCollectionData());

        // The target activity reads the collection, with its current item set to the tapped index,
        // back from the router using the key passed as an extra.
        Intent intent = new Intent(contextActivity, AODAnimationTransitionActivity.class);
        intent.putExtra("collectionDataKey", articleGalleryLayoutViewKey);  //pass it in.

        //set transition
        View presentedContentView;
        // A grid cell frame shares its first child for the transition. Any other presenting view
        // shares a fresh placeholder instead.
        if (presentingView instanceof AODGridLayoutAdapter.AODGridConvertViewFrame) {
            presentedContentView = ((ViewGroup)presentingView).getChildAt(0);
        } else {
            presentedContentView = new AODPlaceHolderView(contextActivity);
        }

        contextActivity.setArticleGalleryLayoutViewKey(presentingView.getGridLayoutViewKey());
        // The shared-element transition and the activity start both sit inside this SDK check. The
        // result comes back under the request code the service assigns to
        // "articleGalleryLayoutReturnIndex".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // set transition animation
            List<Pair<View, String>> sharedViewPairList  = getSharedViewPairs(presentedContentView, new ArrayList<Pair<View, String>>(), presentingView.getItemModel().getModelID());

            Pair[] sharedViewPairs = new Pair[sharedViewPairList.size()];
            sharedViewPairs = sharedViewPairList.toArray(sharedViewPairs);
            contextActivity.startActivityForResult(intent,AODModelService.getInstance(contextActivity).getActivityForResultRequestCode("articleGalleryLayoutReturnIndex"), ActivityOptions.makeSceneTransitionAnimation(contextActivity, sharedViewPairs).toBundle());
        }
    }

    // add shared descendants to the list;
    private static List<Pair<View, String>> getSharedViewPairs(View subView, List<Pair<View, String>> pairs, String modelID){
        // Walks the subtree depth-first. Each view is paired with a transition name made of its
        // tag plus the item's model ID, so every descendant must carry a tag. For example, tag
        // "title" with model ID "m1" gives the name "titlem1".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            pairs.add(Pair.create(subView, subView.getTag().toString() + modelID));

            //set the same transitionName attribute of view as the concat of its associated tag with item's modelID
            subView.setTransitionName(subView.getTag().toString() + modelID);  //TODO: for textView, need to refine the transition effect later
            if (subView instanceof ViewGroup) {
                int count = ((ViewGroup) subView).getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = ((ViewGroup) subView).getChildAt(i);
                    getSharedViewPairs(child, pairs, modelID);
                }
            }
        }
        return pairs;
    }

    //===============================================================================
    // Get View Model data :
    //===============================================================================
    public AODToolBarModel getToolBarModel() {
        // Fetching data from "toolbar" item
        AODToolBarModel toolBarmodel = null;
        // The toolbar model gets the toolbar JSON and this model's view key. This model's
        // top-level actions, when present, are attached to it.
        if (mData.has("toolbar")) {
            JSONObject toolbar;
            try {
                toolbar = mData.getJSONObject("toolbar");
            } catch (JSONException je) {
                Log.e(LOG_TAG, "toolbar not found at: " + mData.toString(), je);
                return toolBarmodel;
            }
            toolBarmodel = new AODToolBarModel(toolbar, mModelService, mViewKey);
            JSONObject actions = getActionsData();
            if (actions != null) {
                toolBarmodel.setActions(actions);
            }
        }
        return toolBarmodel;
    }

    /**
     * Returns null when "titlebar" is absent or is not an object.
     */
    public AODModel getTitleBarModel() {
        AODModel tbModel = null;
        if (mData.has("titlebar")) {
            try {
                JSONObject tb = mData.getJSONObject("titlebar");
                tbModel = new AODModel(tb,mModelService);
            } catch (JSONException je) {
                Log.e(LOG_TAG, "titlebar not defined correctly: " + mData.toString(), je);
                return tbModel;
            }
        }
        return tbModel;
    }

    /**
     * Returns null when "actions" is absent or is not an object.
     */
    public JSONObject getActionsData() {
        // Fetching data from "actions" item
        JSONObject allActions;
        if (mData.has("actions")) {
            try {
                allActions = mData.getJSONObject("actions");
                return allActions;
            } catch (JSONException je) {
                Log.e(LOG_TAG, "actions is not found at: " + mData.toString(), je);
            }
        }
        return null;
    }

    /**
     * The model's own "metrics" object wins. Otherwise a NavigationView uses the metrics of its
     * first item, found recursively in the same way.
     */
    private JSONObject getMetrics() {
        // Fetching metrics data:
        JSONObject metrics = null;
        String viewType = getViewType(getViewKey());
        if (mData.has("metrics")) {
            try {
                metrics = mData.getJSONObject("metrics");
            } catch (JSONException je) {
                Log.e(LOG_TAG, "metrics is not found at: " + mData.toString(), je);
            }
        } else if (viewType != null && viewType.equals("NavigationView")) {
            JSONObject navigationViewData = null;

            try {
                if(mModelService.getJsonDataStructureVersion() < 2) {
                    navigationViewData = mData.getJSONArray(getViewKey() + ".items").getJSONObject(0);
                } else if(mModelService.getJsonDataStructureVersion() >= 2) {
                    navigationViewData = getJsonObjectItemsArray(mData, getViewKey()).getJSONObject(0);
                }
            } catch (JSONException je) {
                Log.e(LOG_TAG, "navigation view data not found: " + mData.toString(), je);
            }
            if (navigationViewData != null) {
                AODModel navigationViewModel = new AODModel(navigationViewData,mModelService);
                metrics = navigationViewModel.getMetrics();
            }
        }
        return metrics;
    }

    /**
     * A missing "impression" entry is logged at debug level and gives null.
     */
    public JSONObject getImpressionMetrics() {
        JSONObject impressionMetrics = null;
        JSONObject metrics = getMetrics();
        if (metrics != null) {
            try {
                impressionMetrics = metrics.getJSONObject("impression");
            } catch (JSONException je) {
                Log.d(LOG_TAG, "impression is not found");
            }
        }
        return impressionMetrics;
    }

    public JSONObject getClickMetrics() {
        JSONObject clickMetrics = null;
        JSONObject metrics = getMetrics();
        if (metrics != null) {
            // optJSONObject gives null quietly when "click" is missing, unlike the getJSONObject
            // lookups beside it.
            clickMetrics = metrics.optJSONObject("click");
        }
        return clickMetrics;
    }

    public JSONObject getAutoPlayMetrics() {
        JSONObject autoPlayMetrics = null;
        JSONObject metrics = getMetrics();
        if (metrics != null) {
            try {
                // A missing "autoPlay" entry is logged as an error and gives null.
                autoPlayMetrics = metrics.getJSONObject("autoPlay");
            } catch (JSONException je) {
                Log.e(LOG_TAG, "autoPlay is not found at: " + metrics.toString(), je);
            }
        }
        return autoPlayMetrics;
    }

    /**
     * Looks up per-view click metrics stored under the flat key "<key>.click" inside the metrics
     * object.
     */
    public JSONObject getClickMetricsForViewKey(String key) {
        JSONObject clickMetrics = null;
        JSONObject metrics = getMetrics();
        if (metrics != null) {
            clickMetrics = metrics.optJSONObject(key + ".click");
        }
        return clickMetrics;
    }

    /**
     * A missing "variables" entry is logged at debug level and gives null.
     */
    public JSONObject getMetricsVariables() {
        JSONObject metricsVariables = null;
        JSONObject metrics = getMetrics();
        if (metrics != null) {
            try {
                metricsVariables = metrics.getJSONObject("variables");
            } catch (JSONException je) {
                Log.d(LOG_TAG, "variables is not found");
            }
        }
        return metricsVariables;
    }


    /**
     * Version 1 returns null when "<viewKey>.items" is absent. Version 2 throws inside when the
     * nested object or its "items" array is missing, and that also ends in null.
     */
    public JSONArray getItemsData() {

        JSONArray array = null;

        try {
            if(mModelService.getJsonDataStructureVersion() < 2) {
                String itemsKey = mViewKey + ".items";
                if (mData.has(itemsKey)) {
                    array = mData.getJSONArray(itemsKey);
                    return array;
                }
            } else if(mModelService.getJsonDataStructureVersion() >= 2) {
                array = getJsonObjectItemsArray(mData, mViewKey);
                return array;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getModelID() {
        return mModelID;
    }

    public String getViewKey() {
        return mViewKey;
    }

    /**
     * optString yields the empty string when "dataKey" is absent, not null as extractDataKey does.
     */
    public String getDataKey() { return mData.optString("dataKey");}

    public JSONObject getData() {
        return mData;
    }

    public AODViewState getViewState() {
        return this.mViewState;
    }
    public void setViewState(AODViewState viewState) { this.mViewState = viewState; }

    /**
     * DEFAULT is produced by getPresentationMode for an unrecognised "presentationMode" string.
     */
    public enum PresentationMode {
        //any needed state could be captured and updated in its parent fragment
        PUSH,
        MODAL,
        OVERLAY,
        VIDEO_PLAYLIST_OVERLAY,
        DEFAULT
    }

    // JSON data structure version 2 handling
    private void mapProperties2(View rootView, boolean isUpdating) {
        // Structure version 2 form of mapProperties, with the same guards and the same final
        // set-or-update step.
        if (rootView == null || mData == null || !(rootView instanceof AODView)) return;

        HashMap<String, HashMap<String, Object>> viewPropertyMap = new HashMap<>();
        // For example, data {"viewKey":"card","title":{"text":"Hi"},"badge":"new"} maps "text" to
        // view "title" and "badge" to view "card". The "viewKey" entry itself also becomes a
        // property of "card".
        Iterator<String> iter = mData.keys();
        if (!iter.hasNext()) return;                         // return if mData object has no children

        // Read once and passed to every fill call, so all view maps share the same "dataKey"
        // entry.
        String upperKey = extractDataKey();

        while (iter.hasNext()) {
            String dataKey = iter.next();

            try {
                Object o = mData.get(dataKey);
                String viewKey = null;
                String propertyName = dataKey;

                // Every object-valued top-level key is treated as a view key, so any nested object
                // becomes a group of properties for the view with that tag.
                if (o instanceof JSONObject) {
                    JSONObject dataObj = mData.getJSONObject(dataKey);
                    // each member of the object is a property of the view named by dataKey
                    Iterator<String> objiter = dataObj.keys();
                    while (objiter.hasNext()) {
                        viewKey = dataKey;
                        String memberKey = objiter.next();
                        propertyName = memberKey;
                        Object mo = dataObj.get(memberKey);
                        mapProperties2FillPropertyMap(rootView, isUpdating, viewPropertyMap, viewKey, propertyName, upperKey, dataKey, mo);
                    }
                } else {
                    // Non-object values belong to the model's own view. Without a "viewKey", each
                    // such value throws and is skipped.
                    viewKey = mData.getString("viewKey");
                    mapProperties2FillPropertyMap(rootView, isUpdating, viewPropertyMap, viewKey, propertyName, upperKey, dataKey, o);
                }
            } catch (JSONException je) {
                Log.e(LOG_TAG, "mapProperties2: JSON exception");
            }
        }

        // now set corresponding properties by view relative
        for (String key : viewPropertyMap.keySet()) {
            // Views that are not found are skipped, as in the version 1 path.
            View view = rootView.findViewWithTag(key);
            if (view != null) {
                AODView targetView = (AODView) view;
                if (isUpdating) {
                    targetView.onModelDataUpdated(viewPropertyMap.get(key));
                } else {
                    targetView.setAODData(viewPropertyMap.get(key));
                }
            }
        }
    }

    /**
     * Adds one property to the map of viewKey, creating that map with a "model" entry when needed.
     * The value is mapped by type in this order: String, an "items" array turned into an AODModel
     * array, an object turned into a sub-model unless predefined, any other array, then Boolean.
     * Other values are not stored, though the map itself is still recorded for the view.
     */
    private void mapProperties2FillPropertyMap(View view, boolean isUpdating,
                                               HashMap<String, HashMap<String, Object>> viewPropertyMap,
                                               String viewKey, String propertyName,
                                               String upperKey, String dataKey, Object dataObj)
    {
        // TO make sure it is only for TextField/Input View
        if ((view instanceof AODSearchView || view instanceof AODConstraintLayout)
                && (propertyName.equals("field") || propertyName.equals("text"))) {
            //assure that we are talking about viewGroups instead
            String groupViewKey;
            // For a search view or constraint layout root with a "field" or "text" property, the
            // top-level value under dataKey is also copied into the model's own view map, but only
            // when that top-level value is a String.
            try {
                groupViewKey = mData.getString("viewKey");
            } catch (JSONException je) {
                Log.e(LOG_TAG, "viewKey not found: " + mData.toString(), je);
                return;
            }
            HashMap<String, Object> propertyMap = viewPropertyMap.get(groupViewKey);
            if (propertyMap == null) {
                propertyMap = new HashMap<>();
                propertyMap.put("model", this);
                viewPropertyMap.put(groupViewKey, propertyMap);
            }
            try {
                // mData.get(dataKey) reads the top-level entry, not the nested member, so a
                // property from a nested object never matches here.
                if (mData.get(dataKey) instanceof String) {
                    propertyMap.put(dataKey, mData.getString(dataKey));
                }
            } catch (JSONException je) {
                Log.e(LOG_TAG, "mapProperties2FillPropertyMap: json content error: " + dataKey + " not found!", je);
            }
        }

        // Bind external data with view by keys
        HashMap<String, Object> propertyMap = viewPropertyMap.get(viewKey);
        // The map is stored back only at the end of the try. If an item element is not an object,
        // that property is logged and not recorded.
        if (propertyMap == null) {
            propertyMap = new HashMap<>();
            propertyMap.put("model", this);
        }

        try {
            // Added only when the upper key is non-empty and the map does not have one yet.
            if (upperKey != null && !upperKey.equals("") && !propertyMap.containsKey("dataKey")) {
                propertyMap.put("dataKey", upperKey);
            }

            // set data content:if content is String or JsonOBject or JsonArray
            if (dataObj instanceof String) {
                propertyMap.put(propertyName, dataObj);
            } else if (propertyName.equals("items") && dataObj instanceof JSONArray) {
                // Each element becomes its own AODModel, so sub-items have their own view keys and
                // model IDs.
                JSONArray subDataArray = (JSONArray) dataObj;
                int size = subDataArray.length();
                // TODO: This is to keep the original design to support
                // AODSpinnerAdapter(AODModel[] data)
                // other data source type should be supported and converted to an AODModel[]
                AODModel[] subModelArray = new AODModel[size];
                for (int j = 0; j < size; j++) {
                    JSONObject subData = subDataArray.getJSONObject(j);
                    AODModel subModel = new AODModel(subData,mModelService);
                    subModelArray[j] = subModel;
                }
                propertyMap.put(propertyName, subModelArray);
            } else if (dataObj instanceof JSONObject && !mModelService.hasPredefinedProperty(dataKey)) {
                // TODO have some exceptions, e.g. filter
                AODModel subModel = new AODModel((JSONObject) dataObj, mModelService);
                // Predefined object keys are neither wrapped in a sub-model nor stored raw.
                propertyMap.put(propertyName, subModel);
            } else if (dataObj instanceof JSONArray) {
                propertyMap.put(propertyName, dataObj);
            } else if (dataObj instanceof Boolean) {
                propertyMap.put(propertyName, dataObj);
            }

            //Special handling for TextView involving multiple sub labels
            // AODTextLayoutData
            if ((view.findViewWithTag(viewKey)) instanceof AODTextLayoutView && (propertyName.contains("items"))) {
                // A text layout view takes its items raw, overwriting any AODModel array stored
                // above.
                propertyMap.put(propertyName, dataObj);
            }

            viewPropertyMap.put(viewKey, propertyMap);

        } catch (JSONException je) {
            Log.e(LOG_TAG, "mapProperties2FillPropertyMap: property not set correctly: " + mData.toString(), je);
        }
    }

    /**
     * Throws JSONException when the child object or its "items" array is missing. Callers rely on
     * this to fall back or log.
     */
    private JSONArray getJsonObjectItemsArray(JSONObject parent, String childName) throws JSONException {
        return parent.getJSONObject(childName).getJSONArray("items");
    }

    /**
     * Version 2 items update for the view object named valueName. If that object or its "items"
     * array is missing, the call returns quietly.
     */
    private void updateModelItemsData2(String valueName, JSONArray newItemsArray) {
        JSONObject jsonViewObj;
        JSONArray itemsArray;

        try {
            // The cast assumes mData's member is an object. A non-object value throws
            // ClassCastException, which the JSONException catch does not handle.
            jsonViewObj = (JSONObject) mData.get(valueName);
            itemsArray = jsonViewObj.getJSONArray("items");
        } catch (JSONException e) {
            return;
        }

        try {
            // "indexedArray" must be present and boolean. If it is missing, the update is logged
            // and nothing changes.
            boolean isIndexed = jsonViewObj.getBoolean("indexedArray");
            if (isIndexed) {
                // Each new item must have an integer "index". A failure on any item stops the
                // loop, and items replaced before it stay replaced.
                for (int newIdx = 0; newIdx < newItemsArray.length(); newIdx++) {
                    JSONObject newItem = newItemsArray.getJSONObject(newIdx);
                    int newItemIdx = newItem.getInt("index");
                    for (int oldIdx = 0; oldIdx < itemsArray.length(); oldIdx++) {
                        int oldItemIdx = itemsArray.getJSONObject(oldIdx).getInt("index");
                        if (oldItemIdx == newItemIdx) {
                            // The replacement is written at the scan position of the old item
                            // whose "index" value matches. For example, a new item with index 3
                            // overwrites the old item with index 3. New items with no matching
                            // old index are dropped.
                            itemsArray.put(oldIdx, newItem);
                        }
                    }
                }
            } else {
                // not an indexed array: replace the item list
                jsonViewObj.put("items", newItemsArray);
            }
        } catch (JSONException je) {
            Log.e(LOG_TAG, "updateModelItemsData2: error updating array " + valueName + ".items; " + newItemsArray.toString(), je);
        }
    }

    /**
     * Throws when the nested object or its member is missing, so version 2 lookups of "url" and
     * "delegate" end in their catch blocks in that case.
     */
    private String getJsonObjectMemberString(JSONObject parent, String obj, String memberKey) throws JSONException {
        JSONObject jsonviewObj = parent.getJSONObject(obj);
        return jsonviewObj.getString(memberKey);
    }

}
