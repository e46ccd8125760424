/*
 * Turns toolbar item clicks into presented views. handleAction builds an action name from the
 * clicked view's tag plus ".click". It looks that name up first in the actions given to
 * setActions, then in fragment-level actions found from the view, and passes a match to
 * performClickAction. performClickAction wraps the action in a new AODModel and presents it
 * relative to the view tagged with the key given at construction, not relative to the clicked
 * view. Fragment-level actions are fetched once, stored in a field, and reused by every later
 * call.
 */
package com.obbevel.android.aodlib.Models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Views.AODNavigationView;
import com.obbevel.android.aodlib.Views.AODTabView;

import org.json.JSONException;
import org.json.JSONObject;

public class AODToolBarModel extends AODModel
{
    private static final String LOG_TAG = AODToolBarModel.class.getSimpleName();
    private JSONObject mActions;
    private JSONObject mFragmentLevelActions;
    private String mRequestedViewKey;

    public AODToolBarModel(JSONObject modelData, AODModelService modelService, String requestedViewKey)
    {
        super(modelData, modelService);
        mRequestedViewKey = requestedViewKey;
    }

    public void setActions(JSONObject actions)
    {
        mActions = actions;
    }

    public boolean handleAction(View sourceView)
    {
        JSONObject itemClickAction;
        // For example, a tag of "share" gives "share.click". A null tag gives "null.click" through
        // string concatenation.
        String actionName = sourceView.getTag() + ".click";
        if(mActions != null && mActions.has(actionName))
        {
            try
            {
                itemClickAction = mActions.getJSONObject(actionName);
            }
            catch (JSONException e)
            {
                Log.e(LOG_TAG, actionName + " not found at: " + mActions.toString());
                return false;
            }
            return performClickAction(itemClickAction, sourceView);
        }
        else
        {
            // Reached when the own actions are null or lack the name. The result is kept in
            // mFragmentLevelActions, so later clicks reuse the first view's lookup.
            mFragmentLevelActions = getFragmentLevelLayoutActions(sourceView);
            if(mFragmentLevelActions != null && mFragmentLevelActions.has(actionName))
            {
                try
                {
                    itemClickAction = mFragmentLevelActions.getJSONObject(actionName);
                }
                catch (JSONException e)
                {
                    Log.e(LOG_TAG, actionName + " not found at: " + mFragmentLevelActions.toString());
                    return false;
                }

                return performClickAction(itemClickAction, sourceView);
            }
        }


        return false;
    }

    private boolean performClickAction(JSONObject itemClickAction, View sourceView)
    {
        // A fresh model is made for each click, and its thumbnail delegate is prepared before
        // anything is presented.
        AODModel actionModel = new AODModel(itemClickAction, mModelService);
        Context context = sourceView.getContext();
        actionModel.prepareThumbnailDelegate(context);


        if(context instanceof AODActivity)
        {
            // Presentation is anchored on the view found by mRequestedViewKey in the activity's
            // root view. When no such view exists, the method returns false.
            View requestedView = ((AODActivity) context).getRootView().findViewWithTag(mRequestedViewKey);
            if(requestedView != null)
            {
                if(!actionModel.isSpecialViewType(requestedView))
                {
                    if(itemClickAction.has("viewKey"))
                    {
                        AODModel.PresentationMode presentationMode = actionModel.getPresentationMode();
                        View navView = null;
                        // Uses the requested view itself when it is a navigation view, otherwise
                        // its nearest enclosing AODNavigationView, which may be null.
                        if(requestedView instanceof AODNavigationView)
                        {
                            navView = requestedView;
                        }
                        else
                        {
                            navView = AODViewUtil.findOuterViewBasedOnType(AODNavigationView.class, requestedView);
                        }
                        if(navView != null)
                        {
                            // A NavigationView target is always opened modally rather than being
                            // pushed onto another navigation stack.
                            if (actionModel.getViewType(actionModel.getViewKey()).equals("NavigationView"))
                            {
                                presentationMode = AODModel.PresentationMode.MODAL;
                            }

                            if (presentationMode == AODModel.PresentationMode.MODAL)
                            {
                                actionModel.startNewViewWithModalMode((AODActivity) context, true, null);
                            } else if (presentationMode == AODModel.PresentationMode.OVERLAY)
                            {
                                actionModel.startNewViewWithOverlayMode((AODActivity) context, null);
                            } else
                            {
                                if (AODViewUtil.findOuterViewBasedOnType(AODTabView.class, navView) != null)
                                {
                                    ((AODNavigationView) navView).pushNavFragmentOn(actionModel);
                                } else
                                {
                                    ((AODNavigationView) navView).pushViewOn(actionModel, AODNavigationView.AnimationStyle.SLIDE_IN_FROM_RIGHT, 0);
                                }
                            }
                        }
                        else
                        {
                            if(presentationMode == AODModel.PresentationMode.OVERLAY)
                            {
                                actionModel.startNewViewWithOverlayMode((AODActivity) context, null);
                            }
                            else
                            {
                                actionModel.startNewViewWithModalMode((AODActivity)context, false, null);
                            }
                        }
                    }
                    // Returns true even when there is no "viewKey" and nothing was presented, so
                    // the click still counts as handled.
                    return true;
                }
            }
        }


        return false;
    }


    private AODToolBarModel(Parcel source)
    {
    }

    /**
     * Returns the stored fragment-level actions when they are set, and otherwise asks AODViewUtil
     * for those of the given view.
     */
    private JSONObject getFragmentLevelLayoutActions(View view)
    {
        return (mFragmentLevelActions == null) ? AODViewUtil.getFragmentLevelLayoutActions(view) : mFragmentLevelActions;
    }

    public static final Parcelable.Creator<AODToolBarModel> CREATOR = new Parcelable.Creator<AODToolBarModel>()
    {
        @Override
        public AODToolBarModel createFromParcel(Parcel source)
        {
            return new AODToolBarModel(source);
        }

        @Override
        public AODToolBarModel[] newArray(int size)
        {
            return new AODToolBarModel[size];
        }
    };
}
