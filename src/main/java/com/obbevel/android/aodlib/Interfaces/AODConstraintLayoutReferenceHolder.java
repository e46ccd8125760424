package com.obbevel.android.aodlib.Interfaces;

import com.obbevel.android.aodlib.Views.AODConstraintLayout;

/**
 * The interface Aod constraint layout reference holder.
 */
public interface AODConstraintLayoutReferenceHolder {

    /**
     * Register constraint layout.
     *
     * @param constraintLayout the constraint layout
     */
    void registerConstraintLayout(AODConstraintLayout constraintLayout);

}
