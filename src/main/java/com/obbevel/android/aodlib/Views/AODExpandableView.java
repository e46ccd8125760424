/*
 * A vertical LinearLayout with an inflated, clickable header (title text and arrow icon) above a
 * content LinearLayout, where a header click switches between collapsed (content GONE) and
 * expanded (content VISIBLE). setHeaderState is the single place that keeps mHeaderState, the
 * title, the icon and the content visibility in step, and toggleHeaderState and state restore both
 * go through it. setAODData rebuilds the content children from either an AODModel array or one
 * AODModel whose JSON data is keyed by integer strings, passing each child model through
 * setupContentChild. The style, frame, shadow, border, margin and view-state members hold values
 * that AODStyleEngine and callers read and write.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom view that provides functionality for expanding and collapsing
 */
public class AODExpandableView extends LinearLayout implements AODView {

    //<editor-fold desc="Properties">

    // The logging tag of this class
    private static final String LOG_TAG = AODExpandableView.class.getSimpleName();


    /**
     * The two header states; setHeaderState's switch ignores any other value and changes nothing.
     */
    private static final int COLLAPSE_STATE = 0;
    private static final int EXPAND_STATE = 1;

    //<editor-fold desc="Header properties">

    private TextView mHeaderTitle;
    private ImageView mHeaderIcon;

    //</editor-fold>

    private LinearLayout mContentView;
    /**
     * Starts expanded; the constructor pushes this through setHeaderState so the title, icon and
     * content visibility match it from the start.
     */
    private int mHeaderState = EXPAND_STATE;  // default state is expand

    //<editor-fold desc="AODViewable properties">

    private AODStyle.AODFrame mFrame;
    private AODStyle.AODShadow mShadow;
    private AODStyle.AODBorder mBorder;
    private int[] mMargin;
    /**
     * getRegisteredAODStyles hands out this list object itself rather than a copy.
     */
    private List<AODStyle> mRegisteredStyles = new ArrayList<>();
    private AODStyle mCurrentStyle;

    private AODViewState mViewState = new AODViewState();

    //</editor-fold>

    //</editor-fold>

    //<editor-fold desc="Override methods">

    // constructor
    public AODExpandableView(Context context) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);

        // The header must be added before the content so it sits on top in the vertical layout,
        // and setHeaderState must run after both calls because it touches mHeaderTitle,
        // mHeaderIcon and mContentView.
        addHeaderView();
        addContentView();

        setHeaderState(mHeaderState);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setAODData(HashMap<String, Object> data) {
        // A null value fails instanceof, and an empty array fails isDataValid; in both cases the
        // existing children stay in place.
        if (data.get("items") instanceof AODModel[]) {
            AODModel[] subModelArray = (AODModel[]) data.get("items");
            if (isDataValid(subModelArray)) {
                // reset content view
                mContentView.removeAllViews();

                for (AODModel m : subModelArray) {
                    setupContentChild(m);
                }
            }
        }

        // Like the array branch, this branch clears mContentView before adding the new children.
        if (data.get("items") instanceof AODModel) {
            // The model's JSON keys are integer strings, such as "2", "0" and "1", that set the
            // display order of the children.
            AODModel model = (AODModel) data.get("items");
            JSONObject itemsInObject = model.getData();

            // SparseArray keeps its keys sorted ascending, so keys "2", "0", "1" yield children in
            // the order 0, 1, 2, whatever order names() returns.
            SparseArray<AODModel> tempArray = new SparseArray<>();

            try {
                // Children are removed only after every item has parsed, so a JSONException part
                // way leaves the old children shown.
                if (isDataValid(itemsInObject)) {
                    JSONArray names = itemsInObject.names();
                    int count = names.length();

                    // set up the tempArray
                    for (int i = 0; i < count; i++) {
                        String name = names.get(i).toString();
                        // A key that is not a decimal integer makes parseInt throw
                        // NumberFormatException, which leaves setAODData because only
                        // JSONException is caught below.
                        int index = Integer.parseInt(name);

                        // Each value must be a JSON object for this cast to succeed.
                        JSONObject item = (JSONObject) itemsInObject.get(name);
                        AODModel subModel = new AODModel(item, AODModelService.getInstance(getContext()));

                        // store it to the temp array
                        tempArray.put(index, subModel);
                    }

                    // reset content view
                    mContentView.removeAllViews();

                    // sort and create subviews
                    for (int i = 0; i < tempArray.size(); i++) {
                        int key = tempArray.keyAt(i);
                        setupContentChild(tempArray.get(key));
                    }
                }
            } catch (JSONException je) {
                // Logs the whole data object with the exception; the content view is not changed.
                Log.e(LOG_TAG, "Data loading error: " + itemsInObject.toString(), je);
            }
        }
    }

    @Override
    public void setAODStyle(AODStyle style) {
        mFrame = style.getFrame();
        // The last argument tells the style engine whether this view has been attached to a window
        // at least once.
        AODStyleEngine.applyGeneralStyles(this, style, getWindowAttachCount() != 0);
    }

    @Override
    public void onModelDataUpdated(HashMap<String, Object> data) {
        // do nothing
    }

    @Override
    public AODStyle.AODFrame getAODFrame() {
        return mFrame;
    }

    @Override
    public void setAODFrame(AODStyle.AODFrame frame) {
        this.mFrame = frame;
    }

    @Override
    public int[] getMargin() {
        return mMargin;
    }

    @Override
    public void setMargin(int[] margin) {
        mMargin = margin;
    }

    @Override
    public AODStyle.AODShadow getAODShadow() {
        return mShadow;
    }

    @Override
    public void setAODShadow(AODStyle.AODShadow shadow) {
        mShadow = shadow;
    }

    @Override
    public AODStyle.AODBorder getAODBorder() {
        return mBorder;
    }

    @Override
    public void setAODBorder(AODStyle.AODBorder border) {
        mBorder = border;
    }

    @Override
    public AODViewState getAODViewState() {
        return mViewState;
    }

    @Override
    public AODViewState saveAODViewState() {
        // Returns the held object itself, not a snapshot, so later changes to it show up in the
        // saved state.
        return mViewState;
    }

    @Override
    public void restoreAODViewState(AODViewState viewState) {
        this.mViewState = viewState;
    }

    @Override
    public void registerStyleToAODView(AODStyle style) {
        AODStyleEngine.addStyle(this, style);
    }

    @Override
    public List<AODStyle> getRegisteredAODStyles() {
        return mRegisteredStyles;
    }

    @Override
    public AODStyle getValidStyle() {
        return AODStyleEngine.getValidStyle(this);
    }

    @Override
    public AODStyle getCurrentStyle() {
        return mCurrentStyle;
    }

    @Override
    public void setCurrentStyle(AODStyle style) {
        this.mCurrentStyle = style;
    }

    @Override
    public boolean setStylesIfCached() {
        return AODStyleEngine.setStylesIfCached(this);
    }

    @Override
    public void resetData() {
        // Do nothing
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The parent's state is wrapped under "superState" so that onRestoreInstanceState can
        // unwrap it with the same key before calling super.
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putInt("headerState", mHeaderState);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Bundle.getInt yields 0, which is COLLAPSE_STATE, when the key is missing.
            mHeaderState = bundle.getInt("headerState");
            setHeaderState(mHeaderState);
            // Unwraps the parent's own state so super receives the Parcelable it produced; a state
            // that is not a Bundle goes to super unchanged.
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    //</editor-fold>

    //<editor-fold desc="Private methods">

    private void addHeaderView() {
        LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the header views directly, which is what lets
        // the findViewById calls below locate them.
        inflate.inflate(R.layout.aod_expandable_view_header, this);

        RelativeLayout headerView = (RelativeLayout) findViewById(R.id.expandable_header);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHeaderState();
            }
        });

        mHeaderTitle = (TextView) findViewById(R.id.header_title);
        mHeaderIcon = (ImageView) findViewById(R.id.header_icon);
    }

    private void addContentView() {
        mContentView = new LinearLayout(getContext());
        mContentView.setId(AODViewUtil.generateViewId());
        mContentView.setOrientation(LinearLayout.VERTICAL);

        addView(mContentView);
    }

    private void toggleHeaderState() {
        // Flips between the two states by way of setHeaderState, so the title, icon and visibility
        // follow.
        switch (mHeaderState) {
            case COLLAPSE_STATE:
                setHeaderState(EXPAND_STATE);
                break;
            case EXPAND_STATE:
                setHeaderState(COLLAPSE_STATE);
                break;
        }
    }

    /**
     * Using GONE rather than INVISIBLE removes the content from layout, so a collapsed view
     * shrinks to the header's height.
     */
    private void setHeaderState(int newState) {
        switch (newState) {
            case COLLAPSE_STATE:
                mHeaderTitle.setText("Collapsed");
                mHeaderIcon.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
                mHeaderState = COLLAPSE_STATE;
                mContentView.setVisibility(GONE);

                break;
            case EXPAND_STATE:
                mHeaderTitle.setText("Expanded");
                mHeaderIcon.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
                mHeaderState = EXPAND_STATE;
                mContentView.setVisibility(VISIBLE);

                break;
        }
    }

    // this is for content
    private void setupContentChild(final AODModel m) {
        // Each child view comes from its own model; its click listener runs that model's click
        // action and then logs it.
        final View child = m.createView(null, m.getViewKey(), null, getContext(), null);

        // set into actions
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click action runs first, and the action is logged only when the model
                // service has a metrics manager.
                m.setClickAction(getContext(), child);

                // Log the action
                if (AODModelService.getInstance(getContext()).getMetricsManager() != null)
                    AODModelService.getInstance(getContext()).getMetricsManager().logAction(m, null);
            }
        });

        mContentView.addView(child);
        m.mapProperties(child, false);
        m.mapStyles(child);
    }

    //<editor-fold desc="Data validation check">

    // check whether data is valid
    private boolean isDataValid(AODModel[] subModelArray) {
        // A null or empty array is treated as no data.
        return subModelArray != null && subModelArray.length != 0;
    }

    private boolean isDataValid(JSONArray array) {
        return array != null && array.length() != 0;
    }

    /**
     * Both a null object and an object with no keys count as invalid, since names() returns null
     * for an empty JSONObject.
     */
    private boolean isDataValid(JSONObject object) {
        if (object != null) {
            JSONArray names = object.names();
            return names != null && names.length() != 0;
        }

        return false;
    }
    //</editor-fold>

    //</editor-fold>
}
