/*
 * Builds up to two menu entries from a JSON array and puts each into its own frame inside a given
 * container. An entry becomes a cast route button when its actionKey is "googleCast" and the
 * context is an AODActivity. Otherwise it becomes an icon loaded from a URL through Picasso into a
 * MenuButton, or a single-line text title. When an actions object is present, the entry's
 * actionKey selects an action from it, and a click runs either a click action or a submit action
 * against the source view and source model. setMenuItems empties the container first. The private
 * performAction decides how an action's target view is presented, based on its presentation mode
 * and the surrounding navigation views.
 */
package com.obbevel.android.aodlib.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Interfaces.AODGoogleCastManager;
import com.obbevel.android.aodlib.Views.AODNavigationView;
import com.obbevel.android.aodlib.Views.AODTabView;
import com.obbevel.android.aodlib.Views.AODTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AODMenuModel
{
    private static final String LOG_TAG = AODMenuModel.class.getSimpleName();
    /**
     * Item descriptors read through the keys "actionKey", "url" and "title". Only the first two
     * entries are ever built.
     */
    private JSONArray mMenuItems;
    /**
     * Maps each actionKey to its action object. When it is null, no entry gets a click listener.
     */
    private JSONObject mActions;
    /**
     * Handed to submit actions as the model whose data is being submitted.
     */
    private AODModel mSourceModel;


    public AODMenuModel(final JSONArray menuItems, final JSONObject actions, final AODModel sourceModel)
    {
        mMenuItems = menuItems;
        mActions = actions;
        mSourceModel = sourceModel;
    }

    public void setMenuItems(final ViewGroup viewHolder, final View sourceView, int itemTintColor)
    {
        // Emptying the holder first means a repeated call replaces the earlier entries instead of
        // adding to them.
        viewHolder.removeAllViews();
        if(mMenuItems != null)
        {
            // Caps the entries at two. For example, a five-element array yields two frames and a
            // one-element array yields one.
            int count = Math.min(2, mMenuItems.length());
            Context context = viewHolder.getContext();
            for(int i = 0; i < count; i++)
            {
                final JSONObject menuObject;
                try
                {
                    // A malformed entry ends the whole method. Frames already added stay in the
                    // holder, and later entries are not built.
                    menuObject = mMenuItems.getJSONObject(i);
                } catch (JSONException e)
                {
                    Log.e(LOG_TAG, "menu item not set correctly", e);
                    return;
                }

                if(menuObject != null)
                {

                    // Stays null when the item has no "actionKey" key, which rules out the cast
                    // branch below.
                    String actionKey = null;
                    if(menuObject.has("actionKey"))
                    {
                        try
                        {
                            actionKey = menuObject.getString("actionKey");
                        } catch (JSONException e)
                        {
                            Log.e(LOG_TAG, "actionKey is not found: " + menuObject.toString(), e);
                            return;
                        }
                    }
                    FrameLayout menuFrame = new FrameLayout(context);

                    // The cast branch adds only the route button and sets no listener from
                    // mActions on the frame.
                    if(context instanceof AODActivity && (actionKey != null) && actionKey.equals("googleCast"))
                    {
                        AODGoogleCastManager castManager = AODModelService.getInstance((AODActivity) context).getAODCastManager();
                        View castButton = castManager.getMediaRouteButton(context);
                        menuFrame.addView(castButton);
                    }
                    else
                    {
                        // "url" is checked before "title", so an item that has both shows only the
                        // icon.
                        if(menuObject.has("url"))
                        {
                            String url = null;
                            try
                            {
                                url = menuObject.getString("url");
                            } catch (JSONException e)
                            {
                                Log.e(LOG_TAG, "menu item url not found", e);
                            }
                            // A missing or empty url leaves this frame without content, but the
                            // frame is still added and can still receive a listener.
                            if((url != null) && (url.length() > 0))
                            {
                                MenuButton menuIcon = new MenuButton(context);
                                // MenuButton implements Picasso's Target, so the bitmap arrives
                                // later through onBitmapLoaded rather than being set here.
                                Picasso.with(context)
                                        .load(url)
                                        .into((Target) menuIcon);
                                menuFrame.addView(menuIcon);
                                // Only icons receive the tint color; title text is left untinted.
                                menuIcon.setColorFilter(itemTintColor);
                            }
                        }
                        else if(menuObject.has("title"))
                        {
                            String title = null;
                            try
                            {
                                title = menuObject.getString("title");
                            } catch (JSONException e)
                            {
                                Log.e(LOG_TAG, "menu item title not found", e);
                            }
                            if(title != null)
                            {
                                AODTextView menuText = new AODTextView(context);
                                menuText.setText(title);
                                menuText.setMaxLines(1);
                                menuText.setGravity(Gravity.CENTER);
                                menuFrame.addView(menuText);
                            }
                        }
                        // The listener goes on this item's own frame, so each item opens its own
                        // action.
                        if(mActions != null)
                        {
                            // Copying actionKey into a final local lets the anonymous listener
                            // capture it, since actionKey itself is reassigned above.
                            final String actionKeyDuplicated = actionKey;
                            try
                            {
                                final JSONObject act = mActions.getJSONObject(actionKey);
                                menuFrame.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // The key "submit" routes to performSubmitAction with
                                        // mSourceModel; every other key runs a plain click action
                                        // on the source view.
                                        if(!actionKeyDuplicated.equals("submit"))
                                        {
                                            AODViewUtil.performClickAction(act, sourceView, null);
                                        }
                                        else
                                        {
                                            AODViewUtil.performSubmitAction(act, mSourceModel, sourceView);
                                        }
                                    }
                                });
                            } catch (JSONException e)
                            {
                                // A missing action ends the method before this frame is added, so
                                // this entry and all later ones stay off the holder.
                                Log.e(LOG_TAG, "action for actionKey: is not found", e);
                                return;
                            }
                        }
                    }
                    viewHolder.addView(menuFrame);
                    // Adds 5dp of horizontal padding on both sides so that adjacent entries do not
                    // touch.
                    menuFrame.setPadding(AODStyleEngine.dpToPixel(5), 0, AODStyleEngine.dpToPixel(5), 0);
                }
            }
        }
    }

    /**
     * Does nothing for special view types or for actions without "viewKey", and always returns
     * true. Inside an AODNavigationView, a target of type NavigationView is forced to modal. Modal
     * and overlay targets then start new views, and the rest are pushed onto the navigation view:
     * as a fragment when it sits inside an AODTabView, otherwise sliding in from the right.
     * Outside a navigation view, only overlay or modal is used, and modal is started with false
     * instead of true.
     */
    private boolean performAction(final AODActivity activity, final AODModel actionModel, final JSONObject act, final View sourceView)
    {
        if (!actionModel.isSpecialViewType(sourceView))
        {
            if (act.has("viewKey"))
            {
                AODModel.PresentationMode presentationMode = actionModel.getPresentationMode();
                if (sourceView instanceof AODNavigationView)
                {
                    if (actionModel.getViewType(actionModel.getViewKey()).equals("NavigationView"))
                    {
                        presentationMode = AODModel.PresentationMode.MODAL;
                    }

                    if (presentationMode == AODModel.PresentationMode.MODAL)
                    {
                        actionModel.startNewViewWithModalMode(activity, true, null);
                    }
                    else if (presentationMode == AODModel.PresentationMode.OVERLAY)
                    {
                        actionModel.startNewViewWithOverlayMode(activity, null);
                    }
                    else
                    {
                        if (AODViewUtil.findOuterViewBasedOnType(AODTabView.class, sourceView) != null)
                        {
                            ((AODNavigationView) sourceView).pushNavFragmentOn(actionModel);
                        }
                        else
                        {
                            ((AODNavigationView) sourceView).pushViewOn(actionModel, AODNavigationView.AnimationStyle.SLIDE_IN_FROM_RIGHT, 0);
                        }
                    }
                }
                else
                {
                    if (presentationMode == AODModel.PresentationMode.OVERLAY)
                    {
                        actionModel.startNewViewWithOverlayMode(activity, null);
                    }
                    else
                    {
                        actionModel.startNewViewWithModalMode(activity, false, null);
                    }
                }
            }
        }

        return true;
    }


    /**
     * An ImageView that doubles as a Picasso target. A loaded bitmap is shown; a failure or
     * placeholder leaves the image empty. Its background is the theme's selectable highlight:
     * borderless from Lollipop on, bordered before it.
     */
    private static class MenuButton extends ImageView implements Target
    {
        public MenuButton(Context context)
        {
            super(context);
            TypedValue outValue = new TypedValue();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                context.getTheme().resolveAttribute(
                        android.R.attr.selectableItemBackgroundBorderless, outValue, true);
            }
            else
            {
                context.getTheme().resolveAttribute(
                        android.R.attr.selectableItemBackground, outValue, true);
            }
            setBackgroundResource(outValue.resourceId);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
        {
            setImageBitmap(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) { }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) { }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Ignores the parent's specs and always measures as an exact 24dp square, converted by
            // AODStyleEngine.dpToPixel.
            super.onMeasure(MeasureSpec.makeMeasureSpec(AODStyleEngine.dpToPixel(24), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(AODStyleEngine.dpToPixel(24), MeasureSpec.EXACTLY));
        }
    }
}
