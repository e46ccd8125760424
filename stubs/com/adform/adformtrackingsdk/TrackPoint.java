// Stand-in for the Adform tracking SDK's track point: what one tracking event carries.
package com.adform.adformtrackingsdk;

import com.adform.adformtrackingsdk.entities.Order;

public class TrackPoint {

    private String mSectionName;
    private String mAppName;

    public TrackPoint(int trackingId) {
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

    /**
     * The order is dropped in this stub, where the SDK attaches it to the track point.
     */
    public void setOrder(Order order) {
    }
}
