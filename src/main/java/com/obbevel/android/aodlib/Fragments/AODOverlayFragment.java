/*
 * Shows a layout model as a dialog pinned to the bottom of the window. The model is handed over by
 * ID through AODModelService: the factory stores the ID, onCreate fetches and removes the model
 * with AODFragment.retrieveModel, and onSaveInstanceState registers it again. onPause stores the
 * dialog container's view state in the model, and onResume restores it into the container, so the
 * dialog's state survives a pause.
 */
package com.obbevel.android.aodlib.Fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.WindowManager;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.R;
import com.obbevel.android.aodlib.Views.AODOverlayDialog;

/**
 * <p>
 * This is base fragment to represent overlay view in Android
 * All creation of view from layout model is happened from this class.
 * </p>
 */
public class AODOverlayFragment extends DialogFragment {
    private AODModel mModel;

    public static AODOverlayFragment newInstance(String modelID) {
        AODOverlayFragment f = new AODOverlayFragment();
        Bundle args = new Bundle();
        if (modelID != null) {
            args.putString("modelID", modelID);
        }

        f.setArguments(args);
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mModel != null) {
            // Registering again is needed because retrieveModel removed the model from the service
            // when onCreate read it.
            AODModelService.getInstance(getActivity()).registerModel(mModel.getModelID(), mModel);
            outState.putString("modelID", mModel.getModelID());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle;

        if (savedInstanceState == null) {
            bundle = getArguments();
        } else {
            bundle = savedInstanceState;
        }
        mModel = AODFragment.retrieveModel(getContext(), bundle);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast requires the host activity to be an AODActivity.
        AODActivity activity = (AODActivity) getActivity();

        AODOverlayDialog dialog = new AODOverlayDialog(activity, mModel, R.style.AODDialogCustomTheme);
        WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        // Gravity.BOTTOM places the dialog at the bottom of the window.
        windowParams.gravity = Gravity.BOTTOM;

        return dialog;
    }

    @Override
    public void onPause() {
        AODOverlayDialog dialog = (AODOverlayDialog) getDialog();
        if (dialog != null && mModel != null) {
            AODOverlayDialog.OverlayContainerLayout layout = dialog.getDialogContainer();
            // Kept in the model so onResume, or a later fragment built from the same model, can
            // restore it.
            mModel.setViewState(layout.saveAODViewState());
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        AODOverlayDialog dialog = (AODOverlayDialog) getDialog();
        // mModel may be null here, and the state is restored before super.onResume.
        AODViewState savedAdditionalState = mModel != null ? mModel.getViewState() : null;
        // Only a state saved by an earlier onPause is restored.
        if (savedAdditionalState != null) {
            dialog.getDialogContainer().restoreAODViewState(savedAdditionalState);
        }
        super.onResume();
    }

}
