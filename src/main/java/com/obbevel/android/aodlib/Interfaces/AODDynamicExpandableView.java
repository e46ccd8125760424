package com.obbevel.android.aodlib.Interfaces;

import com.obbevel.android.aodlib.CollectionViewAccessories.AODCollectionData;
import com.obbevel.android.aodlib.Models.AODModel;

/**
 * The interface Aod dynamic expandable view.
 */
public interface AODDynamicExpandableView {

    /**
     * Is dynamic.
     *
     * @return true if dynamic view
     */
    boolean isDynamic();

    /**
     * Sets dynamic.
     *
     * @param isDynamic the is dynamic
     */
    void setDynamic(boolean isDynamic);

    /**
     * Gets data key.
     *
     * @return the aod view_definition data element key which this aodview is dynamic attached to
     */
    String getDataKey();

    /**
     * Gets view key.
     *
     * @return the aod view_definition element key which this aodview is dynamic generated from
     */
    String getViewKey();

    /**
     * @return the GridView element key which this aodview is dynamic generated from
     */
    String getGridLayoutViewKey();

    /**
     * Gets item index.
     *
     * @return the returned dynamic item view index of the data in list  under data key
     */
    int getItemIndex();

    /**
     * Gets model array.
     *
     * @return the returned model array
     */
    AODModel[] getModelArray();

    /**
     * Gets item model.
     *
     * @return the returned item model
     */
    AODModel getItemModel();

    /**
     * Gets collection data.
     *
     * @return the return collection data
     */
    AODCollectionData getCollectionData();

}
