package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Fragments.AODFragment;
import com.obbevel.android.aodlib.Fragments.AODRootFragmentForViewPager;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODLayoutTopGuideLengthProvider;
import com.obbevel.android.aodlib.Interfaces.AODTopPaddingForTitleBarImp;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Models.AODMenuModel;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.R;

import java.util.HashMap;
import java.util.LinkedList;

/*
The AODNavigationView stacks the views (or, inside a tab view, the fragments) created from its
models and keeps the title bar in sync with the item on top.
*/
@SuppressWarnings("WeakerAccess")
public class AODNavigationView extends AODContainerViewLayoutMatchParent implements AODTopPaddingForTitleBarImp,
        AODLayoutTopGuideLengthProvider {
    //The logging tag to use for debugging in LogCat.
    @SuppressWarnings("unused")
    private static final String LOG_TAG = AODNavigationView.class.getSimpleName();

    //The ids of the children, restored from the saved state.
    private int[] childrenIDs;

    /*
    The num of active fragments is the number of fragments contained in the fragmentManager of the
    level that this NavigationView resides. At the AODNavigationView's creation, it is 0.
     */
    private int mNumOfActiveFragments;

    /*
    This is the item stack that the View should maintain. The models inside are those where the
    AODNavigationView has already created the views and pushed it on.
     */
    private LinkedList<AODModel> mItemList;

    /*
    These are the models that the view "gets asked to push on" (propperty-wise).
    via a propperty: array-content.
     */
    private AODModel[] mModels;

    /*
    The root fragment of the tab view's page, whose child fragment manager holds the
    fragments pushed on by this navigation view.
     */
    private AODRootFragmentForViewPager mRootFragmentForViewPager;

    /*
    For AODOverlayDialogs, the navigation view is used, but within a layout with no associated
    fragment level. Thus, the functionality of the "tabview" is disabled.
     */
    private boolean mIsOverlayMode;

    /*
    Whether this nav-view is being restored.
     */
    private boolean mIsRestore;

    //Whether padding needs to be set for the inner title bar.
    private boolean mNeedTopPaddingForTitleBar;

    //The value to update the top padding by.
    private String mTopPaddingUpdate;

    /**
     * rootFragmentForViewPager may be null outside a tab view; pushNavFragmentOn then skips the
     * fragment transaction and only updates the title bar. The activity's title bar is shown as
     * soon as the view is built.
     */
    public AODNavigationView(Context sourceContext, AODRootFragmentForViewPager rootFragmentForViewPager) {
        super(sourceContext);
        mRootFragmentForViewPager = rootFragmentForViewPager;
        mItemList = new LinkedList<>();
        mNumOfActiveFragments = 0;
        setupTitleBar();
    }

    /*
    Takes the models to push on (the array content) from the "items" entry.
     */
    @Override
    public void setAODData(HashMap<String, Object> data) {
        // A missing "items" entry or a value of another type leaves the current models in place.
        // The models are only pushed later, in setPostponedData on attach.
        if (data.get("items") instanceof AODModel[])
            mModels = (AODModel[]) data.get("items");
    }

    /*
    The layout top guide for the navigation view is equal to that of its parent
    * if the parent is a provider, otherwise 0.
     */
    @Override
    public int getLayoutTopGuideLength() {
        // The value passes the parent's guide on unchanged, e.g. a providing parent that returns
        // 56 gives 56, and any other parent gives 0.
        int top = 0;
        ViewParent parent = getParent();
        if (parent instanceof AODLayoutTopGuideLengthProvider) {
            top += ((AODLayoutTopGuideLengthProvider) parent).getLayoutTopGuideLength();
        }
        return top;
    }

    @Override
    public void updateTopPaddingForTitleBar(String newPadding) {
        // The padding is not applied here. It is stored, and onAttachedToWindow hands it to the
        // children that implement the interface. The flag is never cleared, so every later attach
        // passes it on again.
        mNeedTopPaddingForTitleBar = true;
        mTopPaddingUpdate = newPadding;
    }

    /*
    Set any and all postponed data upon attaching to window, then pass the pending
    title bar padding on to the children.
     */
    @Override
    protected void onAttachedToWindow() {
        // Runs before the padding loop, so the views pushed by setPostponedData are already
        // children and get the padding too.
        setPostponedData();
        if (mNeedTopPaddingForTitleBar) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View curView = getChildAt(i);
                if (curView instanceof AODTopPaddingForTitleBarImp)
                    ((AODTopPaddingForTitleBarImp) curView).updateTopPaddingForTitleBar(mTopPaddingUpdate);
            }
        }
        super.onAttachedToWindow();
    }

    /*
    Make all children match parent; they are meant to occupy the entire space/bounds
    of the navigation view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View curView = getChildAt(i);
            // Every child is measured EXACTLY at the spec size, whatever its mode. A 1080x1920
            // AT_MOST spec gives each stacked child exactly 1080x1920.
            curView.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
        }
    }

    /*
   Saves info of current state in order to restore it upon rotation
    */
    @Override
    public Parcelable onSaveInstanceState() {
        // The keys written here ("superState", "numberOfActiveFragments", "childrenIDs") must
        // match the ones read in onRestoreInstanceState.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        int[] childrenIDs = new int[getChildCount()];
        for (int i = 0; i < getChildCount(); i++) {
            childrenIDs[i] = getChildAt(i).getId();
        }
        bundle.putInt("numberOfActiveFragments", mNumOfActiveFragments);
        bundle.putIntArray("childrenIDs", childrenIDs);
        return bundle;
    }

    /*
    Restores previous state from rotation
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Setting mIsRestore makes the next setPostponedData rebuild the saved children
            // instead of treating the models as new.
            mNumOfActiveFragments = bundle.getInt("numberOfActiveFragments");
            childrenIDs = bundle.getIntArray("childrenIDs");
            mIsRestore = true;
            state = bundle.getParcelable("superState");
        }
        // A state that is not a Bundle goes to the superclass unchanged.
        super.onRestoreInstanceState(state);
    }

    /*
    Sets the navigation item of the title bar from the model's navigation model.
     */
    public void setNavigationItem(AODModel model) {
        AODModel navigationModel = model.getNavigationModel();
        if (navigationModel != null) {
            if (!mIsOverlayMode) {
                // Outside overlay mode the context is cast to AODActivity without a check. In
                // overlay mode the bar is the sibling tagged "titleBar" that AODOverlayDialog adds
                // to the same parent.
                AODTitleBar titleBar = ((AODActivity) getContext()).getRootView().getTitleBar();
                if (titleBar != null) titleBar.setNavigationItem(navigationModel);
            } else {
                AODOverlayDialog.AODOverlayNavigationTitleBar titleBar = (AODOverlayDialog.AODOverlayNavigationTitleBar) ((ViewGroup) getParent()).findViewWithTag("titleBar");
                titleBar.setNavigationItem(navigationModel);
            }
        }
    }

    /*
   Sets the menu item of the title bar from the model's menu model.
    */
    public void setMenuItem(AODModel model) {
        AODMenuModel menuModel = model.getMenuModel();
        // Unlike the navigation model, the menu model is passed on even when null.
        if (!mIsOverlayMode) {
            AODTitleBar titleBar = ((AODActivity) getContext()).getRootView().getTitleBar();
            if (titleBar != null) titleBar.setMenuItem(menuModel, this);
        } else {
            AODOverlayDialog.AODOverlayNavigationTitleBar titleBar = (AODOverlayDialog.AODOverlayNavigationTitleBar) ((ViewGroup) getParent()).findViewWithTag("titleBar");
            titleBar.setMenuItem(menuModel);
        }
    }

    /*
    Shows the activity's title bar.
     */
    public void setupTitleBar() {
        Context sourceContext = getContext();
        if (sourceContext instanceof AODActivity) {
            ((AODActivity) sourceContext).getRootView().showTitleBar();
        }
    }

    /*
    Updates the title bar's style based on the model passed in.
     */
    public void updateTitleBarStyle(AODModel model) {
        Context sourceContext = getContext();
        if (sourceContext instanceof AODActivity) {
            AODTitleBar titleBar = ((AODActivity) sourceContext).getRootView().getTitleBar();
            if (titleBar != null) titleBar.updateStyle(model);
        }
    }

    /*
   Gets the ref to the rootFragmentForViewPager (the TabView's root fragment)
    */

    public AODRootFragmentForViewPager getRootFragmentForViewPager() {
        return mRootFragmentForViewPager;
    }

    /*
    Pushes a fragment for the model onto the root fragment's child fragment manager
    and updates the title bar for it.
    */

    public void pushNavFragmentOn(AODModel navigationItemModel) {
        // The model is registered under its ID before the fragment is created, because the
        // fragment receives only that ID.
        AODModelService.getInstance(getContext()).registerModel(navigationItemModel.getModelID(), navigationItemModel);
        Fragment navFragment = AODFragment.newInstance(navigationItemModel.getModelID());
        final AODRootFragmentForViewPager rootFragment = getRootFragmentForViewPager();
        if (rootFragment != null) {
            final FragmentManager fm = rootFragment.getChildFragmentManager();
            //Set listener to change the visibility and animation of the sliding out once done
            ((AODFragment) navFragment).setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    //Fix to make the screen not reveal fragment behind current one.
                    Fragment secondTopFragment = fm.getFragments().get(mNumOfActiveFragments - 2);
                    if (secondTopFragment != null)
                        secondTopFragment.getView().setVisibility(View.INVISIBLE);
                    //If tab view exists it is hidden and swipe disabled
                    View tv = AODViewUtil.findOuterViewBasedOnType(AODTabView.class, AODNavigationView.this);
                    if (tv != null) {
                        ((AODTabView)tv).hideTabBar();
                        ((AODTabView)tv).setSwipeDisabled(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            //If tab view exists its visiblity is set to false
            View tv = AODViewUtil.findOuterViewBasedOnType(AODTabView.class, this);
            if (tv != null) {
                ((AODTabView)tv).setTabBarVisible(false);
            }
            // The fragment goes into this view's own id, so the view needs an id. The
            // "pushed_on_child_fragment" tag is what setPostponedData looks up on reentry.
            fm.beginTransaction().setCustomAnimations(R.anim.slide_in_from_right,
                    R.anim.slide_out_to_right).add(getId(), navFragment, "pushed_on_child_fragment").commit();
            // The add runs synchronously, so the fragment is in the manager before the count is
            // incremented and the animation listener indexes it.
            fm.executePendingTransactions();
            mNumOfActiveFragments += 1;
        }
        // The title bar is updated even when there is no root fragment and nothing was pushed.
        updateTitleBarStyle(navigationItemModel);
        showUpArrowInTitleBar();
        setNavigationItem(navigationItemModel);
        setMenuItem(navigationItemModel);
    }

    /*
    Creates the view for the model, pushes it on with the given animation and updates
    the title bar for it.
     */
    public void pushViewOn(AODModel model, AnimationStyle animationStyle, int childIndex) {
        // childIndex is used only while restoring, to pick that child's saved state.
        View childView = model.createView(null, model.getViewKey(), null, getContext(), null);
        //When restoring, restore the child's saved view state.
        if (mIsRestore && childView instanceof AODView) {
            AODViewState childState = mViewState.getChildState(childIndex);
            if (childState != null) ((AODView) childView).restoreAODViewState(childState);
        }
        model.mapProperties(childView, false);
        model.mapStyles(childView);
        // The new view becomes the last child and so draws on top. The one below is hidden only
        // once the slide-in has finished.
        addView(childView);
        if (animationStyle != AnimationStyle.NO_ANIMATION) {
            Animation anim = null;
            // SLIDE_IN_FROM_RIGHT is the only style with an animation.
            if (animationStyle == AnimationStyle.SLIDE_IN_FROM_RIGHT) {
                anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_right);
            }
            if (anim != null) {
                //Set listener to change the visibility and animation of the sliding out once done
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // getChildAt returns null for an out-of-range index, e.g. -1 when this is
                        // the only child, so the first push hides nothing.
                        View v = getChildAt(getChildCount() - 2);
                        if (v != null)
                            v.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                childView.startAnimation(anim);
            }
        }

        /*
        Add the model to the item list
         */
        mItemList.add(model);

        //Update the currentNavigationViewID on the activity
        if (!mIsOverlayMode) {
            ((AODActivity) getContext()).setNavigationViewID(getId());
        }

        updateTitleBarStyle(model);
        setNavigationItem(model);
        setMenuItem(model);
        logImpressionForNavView(model);
    }

    /*
    Pops a view off the screen with an animation.
     */
    public void popViewOff() {
        // The caller must keep at least two items on the stack. AODOverlayDialog checks
        // getItemStackSize() > 1 first. With a single item, getLast after removeLast throws
        // NoSuchElementException.
        int childCount = getChildCount();
        View v = getChildAt(getChildCount() - 2);
        // The view below is made visible again before the top one is removed, since pushViewOn hid
        // it.
        if (v != null) v.setVisibility(View.VISIBLE);
        View topChild = getChildAt(childCount - 1);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_right);
        if (anim != null) topChild.startAnimation(anim);
        removeView(topChild);
        mItemList.removeLast();
        updateTitleBarStyle(mItemList.getLast());
        setNavigationItem(mItemList.getLast());
        setMenuItem(mItemList.getLast());
        logImpressionForNavView(mItemList.getLast());
    }

    public void logImpressionForNavView(AODModel model) {
        // An impression is logged only inside an AODActivity with a metrics manager present.
        if (getContext() instanceof AODActivity && AODModelService.getInstance(getContext()).getMetricsManager() != null) {
            AODModelService.getInstance(getContext()).getMetricsManager().logState(model);
        }
    }

    public int getItemStackSize() {
        return mItemList.size();
    }


    public int getNumOfActiveFragments() {
        return mNumOfActiveFragments;
    }

    /*
    Subtracts 1 from the num of active fragments, and hides the up arrow
    once at most one fragment is left.
     */
    public void numOfActiveFragmentsMinusOne() {
        mNumOfActiveFragments -= 1;
        // A count of 1 means only the first fragment is left, so there is nothing to go back to.
        if (mNumOfActiveFragments <= 1) {
            hideUpArrowInTitleBar();
        }
    }

    /*
    Indicates that this navigation view is meant to be displayed
    * within an AODOverlayDialog
     */
    public void setOverlayMode(boolean overlayMode) {
        mIsOverlayMode = overlayMode;
    }

    /*
    Shows the up arrow in the title bar.
     */

    private void showUpArrowInTitleBar() {
        Context sourceContext = getContext();
        if (sourceContext instanceof AODActivity) {
            AODTitleBar titleBar = ((AODActivity) sourceContext).getRootView().getTitleBar();
            if (titleBar != null) titleBar.showUpArrow();
        }
    }

    private void hideUpArrowInTitleBar() {
        Context sourceContext = getContext();
        if (sourceContext instanceof AODActivity) {
            AODTitleBar titleBar = ((AODActivity) sourceContext).getRootView().getTitleBar();
            if (titleBar != null) titleBar.hideUpArrow();
        }
    }

    /**
     * Runs on every attach. Outside a tab view, or in overlay mode, the models become views.
     * Inside a tab view the first model becomes the first fragment of the root fragment's child
     * manager.
     */
    private void setPostponedData() {
        if (mModels != null) {
            int count = mModels.length;
            boolean alreadyPushed = !mItemList.isEmpty();
            /*
            Outside a tab view (or in overlay mode) the models are pushed on as views;
            inside a tab view they are added as fragments.
            */
            for (int i = 0; i < count; i++) {
                AODModel model = mModels[i];
                if (model != null) {
                   View tabView = AODViewUtil.findOuterViewBasedOnType(AODTabView.class, this);
                   if (tabView == null || mIsOverlayMode) {
                       if (alreadyPushed) break;
                       if(!mIsRestore) {
                           pushViewOn(model, AnimationStyle.NO_ANIMATION, 0);
                       } else // restore all models
                       {
                           int itemCount = mModels.length;
                           for (int j = 0; j < itemCount; j++) {
                               pushViewOn(mModels[j], AnimationStyle.NO_ANIMATION, j);
                           }
                           mIsRestore = false;
                           break;
                       }
                   } else {
                       if (!mIsRestore) {
                           FragmentManager childFragmentManager = mRootFragmentForViewPager.getChildFragmentManager();
                           //If there is no first fragment for the root navigation view, make the first one in the first index.
                           if (childFragmentManager.findFragmentByTag("first_child_fragment") == null) {
                               FragmentTransaction ft = childFragmentManager.beginTransaction();
                               AODModelService.getInstance(getContext()).registerModel(model.getModelID(), model);
                               Fragment firstFragment = AODFragment.newInstance(model.getModelID());
                               // The container is the root fragment's view, so that view must
                               // already exist. Pushed fragments instead go into this view's id.
                               ft.add(mRootFragmentForViewPager.getView().getId(), firstFragment, "first_child_fragment");
                               ft.commit();
                               childFragmentManager.executePendingTransactions();
                               mNumOfActiveFragments += 1;
                           }
                           //Attempt to update the title bar on reentry with a pushed on fragment.
                           AODRootFragmentForViewPager rfvp = ((AODTabView) tabView).getCurrentFragment();
                           if (rfvp != null) {
                               FragmentManager cfm = rfvp.getChildFragmentManager();
                               AODFragment fragmentModel = (AODFragment) cfm.findFragmentByTag("pushed_on_child_fragment");
                               if (fragmentModel == null) {
                                   fragmentModel = (AODFragment) cfm.findFragmentByTag("first_child_fragment");
                               }
                               if (fragmentModel != null) {
                                   updateTitleBarStyle(fragmentModel.getModel());
                                   setNavigationItem(fragmentModel.getModel());
                                   setMenuItem(fragmentModel.getModel());
                               }
                           }
                       } else {
                           // While restoring inside a tab view, nothing is added here; only the
                           // restore flag is cleared.
                           mIsRestore = false;
                       }
                   }
                }
            }
        }
    }

    public enum AnimationStyle {
        SLIDE_IN_FROM_RIGHT,
        NO_ANIMATION
    }
}
