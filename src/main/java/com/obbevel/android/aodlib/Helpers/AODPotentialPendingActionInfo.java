/*
 * Holds an action that may have to run later, in one of two shapes: a view form with a source view
 * key and data key, or a bottom-sheet form with an action type string, content id and method. Only
 * the fields set by the chosen constructor carry values; the rest stay null or 0, and there are no
 * setters.
 */
package com.obbevel.android.aodlib.Helpers;

public class AODPotentialPendingActionInfo {
    private int mPendingActionType = 0;
    private String mSourceViewKey;
    private String mPendingDataKey;
    private String mPendingBottomSheetActionType;
    private String mPendingContentId;
    private int mPendingActionMethod;

    public AODPotentialPendingActionInfo(int pendingActionType, String sourceViewKey,
                                         String pendingDataKey) {
        mPendingActionType = pendingActionType;
        mSourceViewKey = sourceViewKey;
        mPendingDataKey = pendingDataKey;
    }

    /**
     * Objects built here return null from getSourceViewKey and getPendingDataKey.
     */
    public AODPotentialPendingActionInfo(int pendingActionType, String pendingBottomSheetActionType,
                                         String pendingContentId, int pendingActionMethod) {
        mPendingActionType = pendingActionType;
        mPendingContentId = pendingContentId;
        mPendingBottomSheetActionType = pendingBottomSheetActionType;
        mPendingActionMethod = pendingActionMethod;
    }

    public int getPendingActionType() {
        return mPendingActionType;
    }

    public String getSourceViewKey() {
        return mSourceViewKey;
    }

    public String getPendingDataKey() {
        return mPendingDataKey;
    }

    public String getPendingBottomSheetActionType() {
        return mPendingBottomSheetActionType;
    }

    public String getPendingContentId() {
        return mPendingContentId;
    }

    public int getPendingActionMethod() {
        return mPendingActionMethod;
    }

}
