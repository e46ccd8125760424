package com.obbevel.android.aodlib.Interfaces;

/**
 * The interface Aod data fetching applicant.
 */
public interface AODDataFetchingApplicant {

    /**
     * Callback on data fetching complete event.
     *
     * @param data           the data
     * @param isForceCached  is cached under force cache
     * @param isFromTaskCode is called from taskCode
     */
    void onDataFetchingComplete(Object data, boolean isForceCached, boolean isFromTaskCode);

    /**
     * Set data key.
     *
     * @param key the key of the data in dataArray
     */
    void setDataKey(String key);

    /**
     * Set selected item element.
     *
     * @param selectedItemID the selected item id
     */
    void setSelectedItem(String selectedItemID);

}
