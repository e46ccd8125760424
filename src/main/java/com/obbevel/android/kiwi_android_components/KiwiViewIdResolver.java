package com.obbevel.android.kiwi_android_components;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 *  KiwiViewIdResolver
 *  - uses the id passed to a view through its layout xml to return the view's name
 */
public class KiwiViewIdResolver {

    private WeakReference<ViewGroup> mContainer;

    /**
     * setContainer must be called first. Returns "" when the id is not found or when the view has
     * neither a Kiwi name nor a tag.
     */
    public String getViewNameById(int id) {

        // Throws once the container has been collected.
        if (mContainer.get() == null) {
            // there isn't a view container
            throw new RuntimeException("container not found");
        }

        // get the view using the viewId
        View view = mContainer.get().findViewById(id);
        if (view instanceof  KiwiAndroidView) {
            // get view name from KiwiAndroidView
            return ((KiwiAndroidView) view).getViewNameForKiwi();
        } else {

            // try using tag
            if (view != null) {
                Object tag = view.getTag();
                if (tag != null) return tag.toString();
            }

            return "";
        }
    }

    public void setContainer(ViewGroup container) {
        mContainer = new WeakReference<ViewGroup>(container);
    }
}
