package com.obbevel.android.aodlib.Interfaces;

import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;

import java.util.HashMap;
import java.util.List;

/**
 * {@link AODView} is an interface for all AODViews
 */
public interface AODView {

    /**
     * Gets the current AODStyle set from styleKey
     * An AODStyle contains a map of pointers to AODFrames, AODBorders, and AODShadows
     * Any AODView must be a holder of one AODStyle
     *
     * @return current AODStyle object
     */
    AODStyle getCurrentStyle();

    /**
     * Sets current view with a AODStyle.
     * @param style the AODStyle to set on this view
     */
    void setCurrentStyle(AODStyle style);

    /**
     * Gets valid AODStyle, if there are multiple AODStyles in the style holder.
     * @return a valid AODStyle with highest priority
     */
    AODStyle getValidStyle();

    /**
	 * Get a list of registered AODStyles from the current style holder
     * @return the array of AODStyles
     */
    List<AODStyle> getRegisteredAODStyles();

    /**
     * Restore AODView state.
     *
     * @param state the AODViewState to restore to
     */
    void restoreAODViewState(AODViewState state);

    /**
     * Get the current state of this AODView
     *
     * @return the current AODViewState to save
     */
    AODViewState saveAODViewState();

    /**
     * Get the live state object of this AODView (button state, expanding state, child states)
     *
     * @return the AODViewState held by this view
     */
    AODViewState getAODViewState();

    /**
     * Pointer to an {@link AODStyle.AODFrame} object holding frame
     * @return the AODFrame object if has
     */
    AODStyle.AODFrame getAODFrame();

    /**
     * Set the aod frame.
     *
     * @param frame the aod frame
     */
    void setAODFrame(AODStyle.AODFrame frame);

    /**
     * Pointer to an {@link AODStyle.AODBorder} object holding border
     * @return the AODBorder object if has
     */
    AODStyle.AODBorder getAODBorder();

    /**
     * Set aod border.
     *
     * @param border the aod border
     */
    void setAODBorder(AODStyle.AODBorder border);

    /**
     * Pointer to an {@link AODStyle.AODShadow} object holding shadow
     * @return the AODShadow object if has
     */
    AODStyle.AODShadow getAODShadow();

    /**
     * Set aod shadow.
     *
     * @param shadow the aod shadow
     */
    void setAODShadow(AODStyle.AODShadow shadow);

    /**
     * Gets margin.
     *
     * @return the margin
     */
    int[] getMargin();

    /**
     * Set the margin
     *
     * @param margin int[4]
     */
    void setMargin(int[] margin);

    /**
     * The aodStyle contains details in AODMeasure and AODClass.
     * @param style an AODStyle holder
     */
    void setAODStyle(AODStyle style);


    /**
     * Register a style to AODView, but not being applied yet;
     * when setStylesIfCached() is triggered, all registered styles
     * are copied to this view and the latest style is set to this view
     *
     * @param customStyle an AODStyle holder
     */
    void registerStyleToAODView(AODStyle customStyle);

    /**
     * Check if data changes, need to restore the widget from idle.
     * By default, all widget should tie to a data source, that means
     * the widget might be displayed / hidden if data change.
     */
    void resetData();

    /**
     * Set all registered styles to the current AODView
     */
    boolean setStylesIfCached();

    /**
     * Setting data including context, resDir and other parameters
     *
     * @param data the HashMap of data to be set on this view
     */
    void setAODData(HashMap<String,Object> data);

    /**
     * Upon data changes, which results from model update,
     * query dataArray for all its keys and their data type, assign dataKey to them in a HashMap
     * It should contain key, type and value.
     *
     * @param dataArray the entire data model in the form of a HashMap
     */
    void onModelDataUpdated(HashMap<String,Object> dataArray);
}
