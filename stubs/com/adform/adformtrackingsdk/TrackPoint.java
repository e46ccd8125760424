// Stand-in for the Adform tracking SDK's track point: what one tracking event carries.
package com.adform.adformtrackingsdk;

import com.adform.adformtrackingsdk.entities.Order;

public class TrackPoint {

    private final int mTrackingId;
    private String mSectionName;
    private String mAppName;
    private Order mOrder;

    public TrackPoint(int trackingId) {
        mTrackingId = trackingId;
    }

    public int getTrackingId() {
        return mTrackingId;
    }

    public String getSectionName() {
        return mSectionName;
    }

    public void setSectionName(String sectionName) {
        mSectionName = sectionName;
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public Order getOrder() {
        return mOrder;
    }

    public void setOrder(Order order) {
        mOrder = order;
    }
}
