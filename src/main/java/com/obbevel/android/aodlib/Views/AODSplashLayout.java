/*
 * Builds a splash screen from a logo image that fills the layout, a hidden network error panel and
 * a hidden progress spinner, all placed by constraint strings given to the constraint layout base.
 * The constructor tags the layout and builds the children at once. Callers then toggle the spinner
 * and error panel and can release the logo image. The nested error panel holds an icon and centred
 * text and registers its own constraints only when enableConstraints is called after the parent's
 * constraints are registered.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.kiwi_android_components.KiwiViewIdResolver;

public class AODSplashLayout extends AODConstraintLayout {

    /**
     * The names before each dot are the tags set on the children below, so renaming a tag requires
     * changing it here too.
     */
    private static final String[] RAW_CONSTRAINTS = {
            // splash image
            "logoImage.top = super.top",
            "logoImage.left = super.left",
            "logoImage.right = super.right",
            "logoImage.bottom = super.bottom",
            // error message (weak top constraint)
            "errorMessageView.top = super.top + 500 @weak",
            "errorMessageView.centerX = super.centerX",
            "errorMessageView.width = super.width",
            "errorMessageView.height = 150",
            "errorMessageView.bottom <= super.bottom",
            // spinner (weak top constraint)
            "progressBar.top = super.top + 600 @weak",
            "progressBar.centerX = super.centerX",
            "progressBar.width = 50",
            "progressBar.height = 50",
            "progressBar.bottom <= super.bottom - 5"
    };

    private ImageView mLogoImage;
    private AODNetworkErrorMessageView mErrorMessageView;
    private ProgressBar mProgressBar;

    public AODSplashLayout(Context context, KiwiViewIdResolver resolver) {
        super(context, resolver);
        setTag("splashLayout");

        // Initialize with default splash layout
        showDefaultSplashStartingView();
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE.
     */
    public void setProgressBarVisibility(int visible) {
        mProgressBar.setVisibility(visible);
    }

    public void setErrorMessageVisibility(int visible) {
        mErrorMessageView.setVisibility(visible);
    }

    public void freeLogoImageResource() {
        // Resource id 0 removes the drawable from the logo view.
        mLogoImage.setImageResource(0);
    }

    //////////////// HELPERS ////////////////

    private void showDefaultSplashStartingView() {
        // Logo imageView
        mLogoImage = new ImageView(getContext());
        mLogoImage.setId(AODViewUtil.generateViewId());
        mLogoImage.setTag("logoImage");
        mLogoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ((AODApplication)getContext().getApplicationContext()).setSplashImage(mLogoImage);
        addView(mLogoImage);

        // Network error message
        if (mErrorMessageView == null) {
            // The error panel gets its own resolver, whose container is set only after the panel
            // exists, because the panel's constructor needs the resolver.
            KiwiViewIdResolver parentResolver = new KiwiViewIdResolver();
            mErrorMessageView = new
                    AODNetworkErrorMessageView(getContext(), parentResolver);
            mErrorMessageView.setId(AODViewUtil.generateViewId());
            mErrorMessageView.setTag("errorMessageView");
            parentResolver.setContainer(mErrorMessageView);
            addView(mErrorMessageView);
            // Both the error panel and the spinner start invisible, and callers reveal them
            // through the visibility setters.
            mErrorMessageView.setVisibility(INVISIBLE);
        }

        // Progress bar
        if (mProgressBar == null) {
            mProgressBar = new ProgressBar(getContext());
            mProgressBar.setId(AODViewUtil.generateViewId());
            mProgressBar.setTag("progressBar");
            addView(mProgressBar);
            mProgressBar.setVisibility(INVISIBLE);
        }

        // enable proper constraints
        registerConstraints(RAW_CONSTRAINTS);
        mErrorMessageView.enableConstraints();
    }

    private static class AODNetworkErrorMessageView extends AODConstraintLayout {

        /**
         * These constraints refer to the panel's own margins and to the two child tags set in the
         * constructor.
         */
        private static final String[] RAW_CONSTRAINTS = {
                // imageView topMargin
                "networkErrorViewImage.top = super.topMargin",
                "networkErrorViewImage.height = 50",
                "networkErrorViewImage.width = 50",
                "networkErrorViewImage.centerX = networkErrorViewText.centerX",
                // textView
                "networkErrorViewText.top = networkErrorViewImage.bottom + 5",
                "networkErrorViewText.leading = super.leadingMargin",
                "networkErrorViewText.trailing = super.trailingMargin",
                "networkErrorViewText.bottom = super.bottomMargin"
        };

        public AODNetworkErrorMessageView (Context context, KiwiViewIdResolver parentResolver) {
            super(context, parentResolver);

            ImageView imageView = new ImageView(context);
            imageView.setId(AODViewUtil.generateViewId());
            imageView.setTag("networkErrorViewImage");
            imageView.setImageResource(R.drawable.android_bot);
            addView(imageView);

            TextView textView = new TextView(context);
            textView.setId(AODViewUtil.generateViewId());
            textView.setTag("networkErrorViewText");
            textView.setText("Internet connection error");
            textView.setGravity(Gravity.CENTER);
            addView(textView);
        }

        /**
         * Must be called separately after construction; until then the panel's children have no
         * registered constraints.
         */
        public void enableConstraints() {
            registerConstraints(RAW_CONSTRAINTS);
        }
    }
}
