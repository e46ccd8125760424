/*
 * A ViewPager whose touch paging can be switched off and which keeps its pages' view IDs across
 * instance-state saves. While setSwipeDisabled(true) is in effect, both touch interception and
 * touch handling return false, so drags never turn pages, but setCurrentItem still changes pages
 * from code. Its top guide length comes from its parent when the parent is also a provider, and is
 * otherwise 0.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.obbevel.android.aodlib.Interfaces.AODLayoutTopGuideLengthProvider;

public class AODViewPager extends ViewPager implements AODLayoutTopGuideLengthProvider {

    private boolean mSwipeDisabled;


    public AODViewPager(Context context) {
        super(context);
    }


    @Override
    public int getLayoutTopGuideLength() {
        // Starts at 0, so a parent that is not a provider yields 0; a providing parent's value is
        // passed up unchanged.
        int length = 0;

        ViewParent parent = getParent();
        if(parent instanceof  AODLayoutTopGuideLengthProvider){
            length += ((AODLayoutTopGuideLengthProvider)parent).getLayoutTopGuideLength();
        }

        return length;
    }


    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if(mSwipeDisabled){
            return false;
        }

        return super.onInterceptTouchEvent(ev);

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(mSwipeDisabled){
            return false;
        }

        return super.onTouchEvent(event);
    }


    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());

        // IDs are stored in child order, e.g. three pages with IDs 5, 7 and 9 become [5, 7, 9].
        int[] childrenIDs = new int[getChildCount()];
        for(int i = 0; i < getChildCount(); i++){
            childrenIDs[i] = getChildAt(i).getId();
        }

        bundle.putIntArray("childrenIDs", childrenIDs);

        return bundle;
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(state instanceof  Bundle){
            Bundle bundle = (Bundle) state;

            int[] childrenIDs = bundle.getIntArray("childrenIDs");

            // IDs are reapplied only when the saved count matches the current child count. On a
            // mismatch, no child ID is changed, but the super state below is still restored.
            if(childrenIDs != null && childrenIDs.length == getChildCount()){
                for(int i = 0; i < childrenIDs.length; i++){
                    getChildAt(i).setId(childrenIDs[i]);
                }
            }

            state = bundle.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);
    }


    public void setSwipeDisabled(boolean isDisabled){
        mSwipeDisabled = isDisabled;
    }
}
