/*
 * A full-screen ViewGroup that hosts an activity's root fragment and stacks optional chrome over
 * it: a title bar, a network error banner and a video playlist overlay. onMeasure sizes itself
 * from the physical display minus the status and navigation bars, ignoring the parent's measure
 * specs, then gives the title bar and banner fixed heights and every other child the full area.
 * onLayout pins children to the top-left, puts the banner under the title bar and raises the
 * banner and overlay to the front. Adding or removing the title bar or banner walks the tree so
 * padding-aware children can adjust, and the overlay is rebuilt on restore from its saved id and
 * the model registered under this view's id.
 */
package com.obbevel.android.aodlib.Views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Activities.AODMainActivity;
import com.obbevel.android.aodlib.Fragments.AODRootFragmentForRootView;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODNetworkStatusListener;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODGoogleCastManager;
import com.obbevel.android.aodlib.Interfaces.AODGoogleCastSupportActivity;
import com.obbevel.android.aodlib.Interfaces.AODLayoutTopGuideLengthProvider;
import com.obbevel.android.aodlib.Interfaces.AODTopPaddingForTitleBarImp;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.R;

import java.lang.reflect.Method;

public class AODRootView extends ViewGroup implements AODBubbleActionChainNode, AODLayoutTopGuideLengthProvider {
    private static final String LOG_TAG = AODRootView.class.getSimpleName();

    private AODModel mModel;
    private AODConnectionBannerLayout mConnectionBannerLayout;
    private AODTitleBar mTitleBar;
    private View mOverLayPlaylistView;
    private boolean mIsRestore;

    public AODRootView(Context context) {
        super(context);
        this.setBackgroundColor(Color.BLACK);
    }

    @Override
    public void performBubbleAction(View rootView, View view, String action) {
        // Every bubble action that reaches this root is passed to the default handler, with this
        // view as the node and the model from setModel, which stays null until setModel is called.
        AODViewUtil.performDefaultBubbleAction(rootView, this, action, mModel);
    }

    @Override
    public int getLayoutTopGuideLength() {
        // Only the title bar counts, and only null is checked, so a title bar set to INVISIBLE
        // still adds TITLE_BAR_HEIGHT; the banner never adds to the length.
        int l = 0;

        // add title bar to length.
        if (this.getTitleBar() != null) {
            l += AODTitleBar.TITLE_BAR_HEIGHT;
        }

        return l;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AODModelService.NetworkStatus networkStatus = AODNetworkStatusListener.getConnectivityStatus(this.getContext(), AODModelService.getInstance(this.getContext()));

        // The banner is only shown here when disconnected; being connected does not dismiss an
        // existing banner.
        if (networkStatus == AODModelService.NetworkStatus.DISCONNECTED) {
            showNetworkErrorBanner();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //need to call this so layout guides can be set properly
        WindowManager wm = (WindowManager) this.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        boolean hasNavBar = false;
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize gives the usable area, without system decorations, which is later compared with
        // the full display size.
        display.getSize(size);
        int inner_width = size.x;
        int inner_height = size.y;
        WindowManager w = ((Activity) this.getContext()).getWindowManager();
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        @SuppressWarnings("rawtypes") Class c;
        d.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // includes window decorations (status bar/menu bar)
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
            try {
                c = Class.forName("android.view.Display");
                @SuppressWarnings("unchecked") Method method = c.getMethod("getRawWidth");
                @SuppressWarnings("unchecked") Method method1 = c.getMethod("getRawHeight");
                width = (Integer) method.invoke(d);
                height = (Integer) method1.invoke(d);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // includes window decorations (status bar/menu bar)
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                Point realSize = new Point();
                // On API 17 and up, getRealSize is called through reflection, and a failure
                // likewise leaves the metrics values in place.
                Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);
                width = realSize.x;
                height = realSize.y;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Comparing sums catches a difference on either axis, for example inner 1080x1794 against
        // real 1080x1920 gives 2874 versus 3000, so a navigation bar is assumed.
        if (inner_height + inner_width != width + height) {
            //we have a navigation bar
            hasNavBar = true;
        }


        int navigationBarHeight = 0;
        if (hasNavBar) {
            navigationBarHeight = this.getNavBarHeight();
        }

        int statusBarHeight = this.getStatusBarHeight();

        // The status bar height is always subtracted, whether or not a status bar is showing.
        height = height - statusBarHeight;

        boolean isNavBarOnBottom = true;

        if (hasNavBar) {
            isNavBarOnBottom = isSystemBarOnBottom(this.getContext());

            // Example: real height 1920, status bar 63 leaves 1857, and a bottom nav bar of 126
            // leaves 1731; with a side bar the width shrinks instead.
            if (isNavBarOnBottom) {
                height = height - navigationBarHeight;
            } else {
                width = width - navigationBarHeight;
            }
        }


        // Set before the children are measured: the tab strip sizes its tabs from this width.
        this.setMeasuredDimension(width, height);

        // The title bar gets width by TITLE_BAR_HEIGHT and the banner width by 100 pixels, both
        // exact; every other child gets the full width and height, so content also lies under the
        // title bar.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child instanceof AODTitleBar) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(AODTitleBar.TITLE_BAR_HEIGHT, MeasureSpec.EXACTLY));
            } else if (child instanceof AODConnectionBannerLayout) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final int count = getChildCount();


        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            // With a title bar, the banner's top is the title bar's measured height; without one,
            // the banner is laid out at t like any other child.
            if (child instanceof AODConnectionBannerLayout && mTitleBar != null) {
                int myTop = mTitleBar.getMeasuredHeight();
                child.layout(l, myTop,  r,  myTop + child.getMeasuredHeight()); // banner should be below title bar.
            } else {
                // a default layout method that no need to override
                child.layout(l, t, l + child.getMeasuredWidth(), t + child.getMeasuredHeight());
            }
        }

        //if a connection banner is visible, bring it to front
        if (mConnectionBannerLayout != null) {
            // The banner is raised first and the overlay second, so when both exist the overlay
            // ends up above the banner.
            mConnectionBannerLayout.bringToFront();
        }

        if (mOverLayPlaylistView != null) {
            mOverLayPlaylistView.bringToFront();
        }
    }


    @Override
    public Parcelable onSaveInstanceState() {

        // The superclass state is wrapped under "superState"; an overlay id of -1 means no
        // overlay, and a title bar id is only written when a title bar exists.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());

        // save in the Id instead.
        int overlayViewID = -1;
        if (mOverLayPlaylistView != null) {
            overlayViewID = mOverLayPlaylistView.getId();
        }
        if (mTitleBar != null) {
            bundle.putInt("titleBarID", mTitleBar.getId());

        }
        bundle.putInt("overlayPlaylistViewID", overlayViewID);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // A state that is not a Bundle goes straight to the superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The flag stays true until the superclass restore finishes, so overlay setup during
            // this call skips autoplay and isRestoring reports true.
            mIsRestore = true;
            state = bundle.getParcelable("superState");

            int overlayViewID = bundle.getInt("overlayPlaylistViewID");

            if (overlayViewID != -1) {

                // The model is looked up by this view's id, the same key
                // addVideoPlaylistOverlayViewHelper registers under, and isRestore true skips the
                // casting dialog and the animation.
                AODModel model = AODModelService.getInstance(this.getContext()).getModel(Integer.toString(this.getId()));

                if (model != null) {
                    addVideoPlaylistOverlayView(model, overlayViewID, false, true);
                }
            }

            if (mTitleBar != null) {
                // The title bar is not recreated here, only given its saved id if it already
                // exists; with no saved key, Bundle.getInt returns 0.
                mTitleBar.setId(bundle.getInt("titleBarID"));
            }
        }

        super.onRestoreInstanceState(state);

        mIsRestore = false;
    }

    public void setModel(AODModel model) {
        mModel = model;
    }

    public void showViews() {
        // The context must be an AppCompatActivity, setModel must have been called first, and this
        // view needs an id because the fragment is added into it as the container.
        AppCompatActivity compatActivity = (AppCompatActivity) this.getContext();
        FragmentManager fragmentManager = compatActivity.getSupportFragmentManager();

        Fragment existing = fragmentManager.findFragmentByTag("RootFragmentInActivity");
        // The tag lookup makes repeated calls add the root fragment at most once; the model is
        // registered under the same model id passed to the fragment.
        if (existing == null) {
            AODModelService.getInstance(getContext()).registerModel(this.mModel.getModelID(), mModel);
            Fragment rootFrag = AODRootFragmentForRootView.newInstance(mModel.getModelID(), false, false);
            fragmentManager.beginTransaction()
                    .add(this.getId(), rootFrag, "RootFragmentInActivity")
                    .commit();
        }
    }

    public void showTitleBar() {
        if (mTitleBar == null) {
            // The title bar is created once with a generated id, and descendants are told
            // "addTitleBar" so they can pad below it.
            mTitleBar = new AODTitleBar(this.getContext());
            mTitleBar.setId(AODViewUtil.generateViewId());
            this.addView(mTitleBar);
            updateTopPadding(this, "addTitleBar");
            // Outside AODMainActivity the bar shows an up arrow; in the main activity it shows the
            // hamburger icon only when the activity reports one.
            if (!(getContext() instanceof AODMainActivity)) {
                mTitleBar.showUpArrow();
            } else {
                if (((AODActivity) getContext()).hasHamburgerMenu()) {
                    mTitleBar.showHamburgerIcon();
                }
            }
        }
    }

    public void showNetworkErrorBanner() {
        // Repeated calls add only one banner while it exists; dismissNetworkErrorBanner clears the
        // field so it can be shown again.
        if (mConnectionBannerLayout == null) {
            mConnectionBannerLayout = new AODConnectionBannerLayout(this.getContext());
            this.addView(mConnectionBannerLayout);
            updateTopPadding(this, "addBanner");
        }
    }

    public void dismissNetworkErrorBanner() {
        if (mConnectionBannerLayout != null) {
            this.removeView(mConnectionBannerLayout);
            mConnectionBannerLayout = null;
            updateTopPadding(this, "removeBanner");
        }
    }

    public void removeTitleBar() {
        if (mTitleBar != null) {
            this.removeView(mTitleBar);
            mTitleBar = null;
            updateTopPadding(this, "removeTitleBar");
        }
    }

    public void toggleTitleBar() {
        // A title bar that is GONE is left as it is, because only VISIBLE and INVISIBLE are
        // toggled.
        if (mTitleBar != null) {
            if (mTitleBar.getVisibility() == View.VISIBLE) {
                this.hideTitleBar();
            } else if (mTitleBar.getVisibility() == View.INVISIBLE) {
                this.displayTitleBar();
            }
        }
    }


    public void hideTitleBar() {
        if (mTitleBar != null) {
            mTitleBar.setVisibility(View.INVISIBLE);
        }
    }

    public void displayTitleBar() {
        if (mTitleBar != null) {
            mTitleBar.setVisibility(View.VISIBLE);
        }
    }

    public AODTitleBar getTitleBar() {
        return mTitleBar;
    }

    public AODConnectionBannerLayout getConnectionBannerLayout() {
        return mConnectionBannerLayout;
    }

    public int getNavBarHeight() {
        int result = 0;
        boolean hasMenuKey = ViewConfiguration.get(this.getContext()).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        // Returns 0 when the device has both a permanent menu key and a hardware back key;
        // otherwise it reads a system dimension chosen by device type and orientation.
        if (!hasMenuKey || !hasBackKey) {
            Resources resources = this.getContext().getResources();
            int orientation = this.getResources().getConfiguration().orientation;
            int resourceId;
            if (this.getResources().getBoolean(R.bool.isTablet)) {
                // Tablets read the landscape height resource, phones in landscape read the bar's
                // width, and a resource id of 0 (not found) leaves the result at 0.
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
            } else {
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
            }
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }


    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimension, which leaves the height
        // at 0.
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = this.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    @SuppressWarnings("unused")
    public static boolean isSystemBarOnBottom(final Context context) {
        final Resources res = context.getResources();
        final Configuration cfg = res.getConfiguration();
        final DisplayMetrics dm = res.getDisplayMetrics();
        // Example: a 1920x1080 phone in landscape with smallest width 360dp gives canMove true and
        // width not less than height, so false, and onMeasure takes the bar from the width; a
        // 600dp or wider screen always reports bottom.
        boolean canMove = (dm.widthPixels != dm.heightPixels &&
                cfg.smallestScreenWidthDp < 600);
        return (!canMove || dm.widthPixels < dm.heightPixels);
    }

    public View getOverLayPlaylistView() {
        return mOverLayPlaylistView;
    }

    public void removeOverlayPlaylistView() {
        // The model is unregistered under this view's id, the key used when the overlay was added.
        removeView(mOverLayPlaylistView);
        AODModelService.getInstance(this.getContext()).removeModel(Integer.toString(this.getId()));

        mOverLayPlaylistView = null;
    }

    /**
     * Closes the overlay video layout, if one is shown.
     */
    public void cleanUpOverlayPlaylistView() {
        if (mOverLayPlaylistView instanceof AODVideoOverlayLayout) {
            ((AODVideoOverlayLayout) mOverLayPlaylistView).close(false);
        }
    }

    public boolean isRestoring() {
        return mIsRestore;
    }

    public void addVideoPlaylistOverlayView(final AODModel model, final int overlayViewID, final boolean animationOn, final boolean isRestore) {

        AODGoogleCastManager manager = AODModelService.getInstance(this.getContext()).getAODCastManager();
        // The context is cast to AODGoogleCastSupportActivity only when a cast manager exists;
        // while casting, a non-restore request goes to the manager instead of adding the overlay
        // here.
        if (manager != null && manager.isCasting((AODGoogleCastSupportActivity) this.getContext()) && !isRestore) {

            manager.popUpCastFloatingDialogBeforePresentVideoOverlayLayout((AODGoogleCastSupportActivity) this.getContext(), model, overlayViewID, animationOn);
        } else {
            addVideoPlaylistOverlayViewHelper(model, overlayViewID, animationOn);
        }
    }

    public void addVideoPlaylistOverlayViewHelper(final AODModel model, final int overlayViewID, final boolean animationOn) {
        // The model is registered under this view's id on every call, including when the overlay
        // already exists.
        AODModelService.getInstance(this.getContext()).registerModel(Integer.toString(this.getId()), model);

        if (mOverLayPlaylistView == null) {
            // Creating, adding, setting the id, the optional slide-in and metrics logging happen
            // only for the first overlay; later calls re-map properties and styles onto the
            // existing view.
            mOverLayPlaylistView = model.createView(null, model.getViewKey(), null, this.getContext(), null);

            this.addView(mOverLayPlaylistView);

            mOverLayPlaylistView.setId(overlayViewID);

            if (animationOn) {
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_in_from_bottom);
                mOverLayPlaylistView.startAnimation(myFadeInAnimation);
            }

            AODModelService.getInstance(this.getContext()).getMetricsManager().logState(model);
        }

        model.mapProperties(mOverLayPlaylistView, false);
        model.mapStyles(mOverLayPlaylistView);

        if (mOverLayPlaylistView instanceof AODVideoOverlayLayout) {
            // Autoplay is skipped during a restore, and a minimized overlay is always maximized.
            if (!mIsRestore) {
                ((AODVideoOverlayLayout) mOverLayPlaylistView).autoPlaySelectedItem();
            }
            if (((AODVideoOverlayLayout) mOverLayPlaylistView).isMinimizedState()) {
                ((AODVideoOverlayLayout) mOverLayPlaylistView).maximize();
            }
        }
    }

    public void onOrientationChanged() {
        if (mOverLayPlaylistView instanceof AODVideoOverlayLayout) {
            ((AODVideoOverlayLayout) mOverLayPlaylistView).onOrientationChanged();
        }
    }

    private static void updateTopPadding(ViewGroup view, String update) {
        final int childCount = view.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            final View child = view.getChildAt(i);
            // Recursion stops at a child that handles its own padding, so that child's descendants
            // are not visited by this walk.
            if (child instanceof AODTopPaddingForTitleBarImp) {
                ((AODTopPaddingForTitleBarImp) child).updateTopPaddingForTitleBar(update);
            } else if (child instanceof ViewGroup) {
                updateTopPadding((ViewGroup) child, update);
            }
        }
    }
}
