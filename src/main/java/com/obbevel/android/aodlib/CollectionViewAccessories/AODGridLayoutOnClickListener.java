/*
 * Handles a tap on a grid item frame. The tapped position becomes the layout's current item, then
 * the model at that position runs its click action. Inside an AODActivity that has a metrics
 * manager, the action is also logged.
 */
package com.obbevel.android.aodlib.CollectionViewAccessories;

import android.view.View;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.Views.AODGridLayout;

/**
 * This is the default click listener added to the {@link AODGridLayout}'s view holder.
 */
public class AODGridLayoutOnClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        AODGridLayout layout = (AODGridLayout) v.getParent();
        AODGridLayoutAdapter adapter = (AODGridLayoutAdapter) layout.getAdapter();
        // getChildAdapterPosition gives -1 for a view with no adapter position, and the range
        // check below then skips the model lookup.
        int position = layout.getChildAdapterPosition(v);
        layout.setCurrentItem(position);
        if (adapter.getDataList() != null && position >= 0 && position < adapter.getDataList().size()) {
            int key = adapter.getDataList().keyAt(position);
            AODModel model = adapter.getDataList().get(key);
            if (model != null) {
                model.setClickAction(v.getContext(), v);
                if(v.getContext() instanceof AODActivity  && AODModelService.getInstance(v.getContext()).getMetricsManager() != null){
                    AODModelService.getInstance(v.getContext()).getMetricsManager().logAction(model, null);
                }
            }
        }
    }
}
