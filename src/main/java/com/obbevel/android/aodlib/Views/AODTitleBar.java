/*
 * Builds an app bar from the aod_title_bar layout. It has a leading icon that works as a back
 * button or a menu toggle, a holder for a navigation view built from a model, and a menu holder
 * that a menu model fills. setAODStyle colors the bar and its navigation holder, darkens that
 * color for the status bar on Lollipop and later, and tints the leading icon. It keeps that tint
 * so menu items added later can use it. The leading icon's mode is kept in mLeadingIconState,
 * which the click handler and the saved instance state both read. The other AODView members only
 * store and return frame, margin, shadow, border, style and view state, or hand the view to
 * AODStyleEngine.
 */
package com.obbevel.android.aodlib.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Models.AODMenuModel;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AODTitleBar extends FrameLayout implements AODView
{
    /**
     * Computed once, when the class loads, by passing 56 dp through AODStyleEngine.dpToPixel.
     */
    public static final int TITLE_BAR_HEIGHT = AODStyleEngine.dpToPixel(56);

    private static final String LOG_TAG = AODTitleBar.class.getSimpleName();
    private static final int LEADING_ICON_DISPLAY_UP_ARROW = 0;
    private static final int LEADING_ICON_DISPLAY_HAMBURGER = 1;

    private ImageView mLeadingIcon;
    private FrameLayout mNavigationItemHolder;
    private LinearLayout mMenuHolder;
    /**
     * -1 matches neither mode, so a click on the leading icon does nothing until showUpArrow or
     * showHamburgerIcon runs.
     */
    private int mLeadingIconState = -1;
    /**
     * -1 is also opaque white (0xFFFFFFFF), so mBarTintColorApplied, not this value, tells whether
     * a bar color has been applied yet; without the flag, a first style carrying white would be
     * skipped.
     */
    private int mCurrentBarTintColor = -1;
    private boolean mBarTintColorApplied = false;
    /**
     * The last icon tint taken from a style, passed to menu items in setMenuItem; it stays -1
     * until a style supplies one.
     */
    private int mCurrentTintColor = -1;

    public AODTitleBar(Context context)
    {
        super(context);

        initializeLayout();
    }

    private AODStyle.AODFrame mFrame;
    private int[] mMargin;
    private AODStyle.AODShadow mShadow;
    private AODStyle.AODBorder mBorder;
    private AODStyle mCurrentStyle;
    private List<AODStyle> mRegisteredStyles = new ArrayList<>();
    private AODViewState mViewState = new AODViewState();

    @Override
    public void setAODData(HashMap<String, Object> data)
    {

    }

    @Override
    public void setAODStyle(AODStyle style)
    {
        if (style != null)
        {
            // The third argument is true once the view has been attached to a window at least
            // once.
            AODStyleEngine.applyGeneralStyles(this, style, this.getWindowAttachCount() != 0);

            AODStyle.AODColor newBarColor = style.getTitleBarTintColor();
            // Repainting is skipped only when a color was applied before and the code is
            // unchanged; two styles that both carry the same red repaint the bar once.
            if (newBarColor != null && (!mBarTintColorApplied || mCurrentBarTintColor != newBarColor.getColorCode()))
            {
                setBackgroundColor(newBarColor.getColorCode());
                mCurrentBarTintColor = newBarColor.getColorCode();
                mBarTintColorApplied = true;

                // change the background of the nav item holder to match the bar
                updateNavigationItemHolderBackgroundColor(newBarColor.getColorCode());

                // we only support updating the status bar Color for Lollipop and above
                if (newBarColor.getColorCode() == AODStyle.AODColor.CLEAR_COLOR)
                {
                    updateStatusBarColor(Color.BLACK);
                }
                else
                {
                    updateStatusBarColor(newBarColor.getColorCode());
                }
            }

            AODStyle.AODColor newTintColor = style.getTitleBarIconTintColor();
            // The icon tint is reapplied for every style that carries one, with no change check,
            // and is stored first so menu items set later get the same color.
            if (newTintColor != null)
            {
                mCurrentTintColor = newTintColor.getColorCode();
                mLeadingIcon.setColorFilter(mCurrentTintColor);
            }
        }
    }

    @Override
    public void onModelDataUpdated(HashMap<String, Object> data)
    {

    }

    @Override
    public AODStyle.AODFrame getAODFrame()
    {
        return mFrame;
    }

    @Override
    public void setAODFrame(AODStyle.AODFrame frame)
    {
        mFrame = frame;
    }

    @Override
    public int[] getMargin()
    {
        return mMargin;
    }

    @Override
    public void setMargin(int[] margin)
    {
        mMargin = margin;
    }

    @Override
    public AODStyle.AODShadow getAODShadow()
    {
        return mShadow;
    }

    @Override
    public void setAODShadow(AODStyle.AODShadow shadow)
    {
        mShadow = shadow;
    }

    @Override
    public AODStyle.AODBorder getAODBorder()
    {
        return mBorder;
    }

    @Override
    public void setAODBorder(AODStyle.AODBorder border)
    {
        mBorder = border;
    }

    @Override
    public AODViewState getAODViewState()
    {
        return mViewState;
    }

    /**
     * Returns the same object the view holds, not a snapshot, so later changes to it also show in
     * what was saved.
     */
    @Override
    public AODViewState saveAODViewState()
    {
        return mViewState;
    }

    @Override
    public void restoreAODViewState(AODViewState viewState)
    {
        mViewState = viewState;
    }

    @Override
    public void registerStyleToAODView(AODStyle style)
    {
        // Appends without a duplicate check, so the same style can be registered more than once.
        mRegisteredStyles.add(style);
    }

    @Override
    public List<AODStyle> getRegisteredAODStyles()
    {
        return mRegisteredStyles;
    }

    @Override
    public AODStyle getValidStyle()
    {
        return AODStyleEngine.getValidStyle(this);
    }

    @Override
    public AODStyle getCurrentStyle()
    {
        return mCurrentStyle;
    }

    @Override
    public void setCurrentStyle(AODStyle style)
    {
        mCurrentStyle = style;
    }

    @Override
    public boolean setStylesIfCached()
    {
        return AODStyleEngine.setStylesIfCached(this);
    }

    @Override
    public void resetData()
    {

    }

    //region Override Methods
    //region - Instance State
    @Override
    public Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();

        // The super state is wrapped in a Bundle together with the icon's visibility and mode;
        // onRestoreInstanceState must unwrap it with the same keys.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", superState);

        bundle.putBoolean("leadingIconVisible", mLeadingIcon.getVisibility() == VISIBLE);
        bundle.putInt("leadingIconState", mLeadingIconState);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;
            // Unwrapped before the super call, because the View base class throws on a Bundle,
            // which is not its own saved-state type.
            state = bundle.getParcelable("superState");

            // Visibility and icon mode are saved; a visible icon without a saved mode comes back
            // as the up arrow.
            boolean leadingIconVisible = bundle.getBoolean("leadingIconVisible");
            // A hidden icon restores nothing, and the icon stays as it was when the bar was built.
            if (leadingIconVisible)
            {
                if (bundle.getInt("leadingIconState", LEADING_ICON_DISPLAY_UP_ARROW) == LEADING_ICON_DISPLAY_HAMBURGER)
                {
                    showHamburgerIcon();
                }
                else
                {
                    showUpArrow();
                }
            }
        }

        super.onRestoreInstanceState(state);
    }
    //endregion
    //endregion

    //region Public Methods
    public void setNavigationItem(AODModel navigationModel)
    {
        updateNavigationItem(navigationModel);
    }

    public void updateNavigationItem(AODModel navigationModel)
    {
        // Only one navigation view is kept: the previous one is removed before the new one is
        // built.
        mNavigationItemHolder.removeAllViews();

        // The view is built from the model's own view key and this context, with the remaining
        // arguments passed as null.
        View navigationItem = navigationModel.createView(null, navigationModel.getViewKey(), null, getContext(), null);
        mNavigationItemHolder.addView(navigationItem);

        navigationModel.mapProperties(navigationItem, false);
        navigationModel.mapStyles(navigationItem);
    }

    public void setMenuItem(AODMenuModel menuModel, View menuItemView)
    {
        // The menu model fills mMenuHolder with the current icon tint, which is -1 if no style has
        // set one; a later setAODStyle tints only the leading icon, not these menu items.
        menuModel.setMenuItems(this.mMenuHolder, menuItemView, mCurrentTintColor);
    }

    public void showUpArrow()
    {
        mLeadingIcon.setImageResource(R.drawable.back);
        mLeadingIconState = LEADING_ICON_DISPLAY_UP_ARROW;
        mLeadingIcon.setVisibility(VISIBLE);
    }

    public void hideUpArrow()
    {
        // Only the visibility changes: mLeadingIconState keeps the last mode, but a GONE icon is
        // saved as hidden and so is not restored.
        mLeadingIcon.setVisibility(GONE);
    }

    public void showHamburgerIcon()
    {
        mLeadingIcon.setImageResource(R.drawable.hamburger);
        mLeadingIconState = LEADING_ICON_DISPLAY_HAMBURGER;
        mLeadingIcon.setVisibility(VISIBLE);
    }

    public void updateStyle(AODModel model)
    {
        // Nothing happens when the model has no title bar model.
        AODModel titleBarModel = model.getTitleBarModel();
        if (titleBarModel != null)
        {
            titleBarModel.mapStyles(this);
        }
    }
    //endregion

    //region Private Methods
    private void updateNavigationItemHolderBackgroundColor(int barColor)
    {
        mNavigationItemHolder.setBackgroundColor(barColor);
    }

    private void updateStatusBarColor(int barColor)
    {

        // Both checks are needed: setStatusBarColor exists only from Lollipop on, and the window
        // is reached through the context, which must be an Activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.getContext() instanceof Activity)
        {
            Window activityWindow = ((Activity)this.getContext()).getWindow();
            // The translucent-status flag is cleared and system bar background drawing is turned
            // on, because the platform ignores setStatusBarColor without these.
            activityWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activityWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int statusBarColor = AODStyleEngine.DarkenColor(barColor);
            activityWindow.setStatusBarColor(statusBarColor);
        }
    }

    private void initializeLayout()
    {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout's children directly to the bar,
        // which is why the findViewById calls below can find them.
        inflater.inflate(R.layout.aod_title_bar, this);

        mLeadingIcon = (ImageView) findViewById(R.id.title_bar_leading_icon);
        mNavigationItemHolder = (FrameLayout) findViewById(R.id.title_bar_nav_holder);
        mMenuHolder = (LinearLayout) findViewById(R.id.title_bar_menu_holder);
        int backgroundResourceId = 0;
        TypedValue value = new TypedValue();
        // Lollipop and later get the borderless ripple, older versions the bounded selectable
        // background; if the attribute does not resolve, the resource id stays 0 and
        // setBackgroundResource(0) clears the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true);
        }
        else
        {
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        }
        backgroundResourceId = value.resourceId;

        mLeadingIcon.setBackgroundResource(backgroundResourceId);

        mLeadingIcon.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The context is cast to Activity, and to AODActivity in hamburger mode, so the
                // bar must be created with such an activity; the hamburger toggle runs only when
                // the activity reports a hamburger menu.
                if (mLeadingIconState == LEADING_ICON_DISPLAY_UP_ARROW)
                {
                    ((Activity) getContext()).onBackPressed();
                }
                else if (mLeadingIconState == LEADING_ICON_DISPLAY_HAMBURGER && ((AODActivity)getContext()).hasHamburgerMenu())
                {
                    ((AODActivity) getContext()).toggleHamburgerMenu();
                }
            }
        });
    }

    //endregion
}
