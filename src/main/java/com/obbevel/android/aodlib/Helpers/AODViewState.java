/*
 * Holds per-view UI state (pager position, scroll offsets, button and expanding state) plus a map
 * of nested states keyed by child index, and flattens the whole tree into a Parcel and back. The
 * two state setters take the view to update and walk its children recursively. A change on a
 * container reaches its AODView children and, through them, their AODView children. The write
 * order in writeToParcel and the read order in the Parcel constructor must stay in step.
 */
package com.obbevel.android.aodlib.Helpers;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Interfaces.AODView;

import java.util.HashMap;
import java.util.Map;

/**
 * This class stores a view's temporary state, for example the position that
 * a ViewPager currently displays. It can be written to and read from a Parcel.
 */
public class AODViewState implements Parcelable {
    // Current position of a carousel / view pager.
    private int mCurrentPosition;
    private int mHorizontalScrollPosition;
    private int mVerticalScrollPosition;
    private ButtonState mButtonState;
    private ExpandingState mExpandingState;

    // For complex view like tabs, it contains a separated state for each children.
    private HashMap<Integer, AODViewState> mChildrenStates;

    public enum ButtonState {
        DEFAULT,
        HIGHLIGHTED,
        SELECTED,
    }

    public enum ExpandingState {
        EXPANDED,
        DEFAULT,
    }

    /**
     * Positions start at 0, both enums at DEFAULT, and the child map empty. getChildState
     * therefore returns null for any index until addChildState is called.
     */
    public AODViewState() {
        mCurrentPosition = 0;
        mVerticalScrollPosition = 0;
        mHorizontalScrollPosition = 0;
        mButtonState = ButtonState.DEFAULT;
        mExpandingState = ExpandingState.DEFAULT;
        mChildrenStates = new HashMap<Integer, AODViewState>();
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public void setCurrentPosition(int curItemIndex) {
        mCurrentPosition = curItemIndex;
    }

    public int getVerticalScrollPosition() {
        return mVerticalScrollPosition;
    }

    public void setVerticalScrollPosition(int verticalScrollPosition) {
        mVerticalScrollPosition = verticalScrollPosition;
    }

    public int getHorizontalScrollPosition() {
        return mHorizontalScrollPosition;
    }

    public void setHorizontalScrollPosition(int horizontalScrollPosition) {
        mHorizontalScrollPosition = horizontalScrollPosition;
    }

    public ButtonState getButtonState() {
        return mButtonState;
    }

    /**
     * Writes to the state owned by the given view, which is not this object unless it is that
     * view's state, then asks AODStyleEngine to schedule a style update for that view. It recurses
     * only into ViewGroup children that implement AODView; any other child is skipped along with
     * everything under it.
     */
    public void setButtonState(AODView view, ButtonState buttonState) {
        view.getAODViewState().mButtonState = buttonState;
        AODStyleEngine.scheduleStyleUpdate(view);
        if (view instanceof ViewGroup) {
            int count = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < count; i++) {
                View childView = ((ViewGroup) view).getChildAt(i);
                if (childView instanceof AODView) {
                    setButtonState((AODView) childView, buttonState);
                }
            }
        }
    }

    public ExpandingState getExpandingState() {
        return mExpandingState;
    }

    /**
     * Same recursive walk as setButtonState, but no style update is scheduled for any view.
     */
    public void setExpandingState(AODView view, ExpandingState expandingState) {
        view.getAODViewState().mExpandingState = expandingState;
        if (view instanceof ViewGroup) {
            int count = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < count; i++) {
                View childView = ((ViewGroup) view).getChildAt(i);
                if (childView instanceof AODView) {
                    setExpandingState((AODView) childView, expandingState);
                }
            }
        }
    }

    /**
     * Returns null when no state was added at this index, as HashMap.get does for a missing key.
     */
    public AODViewState getChildState(int index) {
        return mChildrenStates.get(index);
    }

    public void addChildState(int index, AODViewState state) {
        mChildrenStates.put(index, state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor: current position, vertical
        // scroll, horizontal scroll, button code, expanding code, child count, then key and state
        // pairs.
        dest.writeInt(mCurrentPosition);
        dest.writeInt(mVerticalScrollPosition);
        dest.writeInt(mHorizontalScrollPosition);
        // Each enum is stored as a fixed int code, not its ordinal: DEFAULT 0, HIGHLIGHTED 1,
        // SELECTED 2.
        switch (mButtonState) {
            case DEFAULT:
                dest.writeInt(0);
                break;
            case HIGHLIGHTED:
                dest.writeInt(1);
                break;
            case SELECTED:
                dest.writeInt(2);
                break;
            default:
                dest.writeInt(0);
        }
        // Here the codes differ from declaration order: EXPANDED is declared first but written as
        // 1, and DEFAULT as 0.
        switch (mExpandingState) {
            case EXPANDED:
                dest.writeInt(1);
                break;
            case DEFAULT:
                dest.writeInt(0);
                break;
            default:
                dest.writeInt(0);
        }
        // Each child state is written right after its key, so the HashMap's iteration order does
        // not matter. Nested states recurse through writeParcelable to any depth.
        dest.writeInt(mChildrenStates.size());
        for (Map.Entry<Integer, AODViewState> entry : mChildrenStates.entrySet()) {
            dest.writeInt(entry.getKey());
            dest.writeParcelable(entry.getValue(), 0);
        }
    }

    private AODViewState(Parcel source) {
        mCurrentPosition = source.readInt();
        mVerticalScrollPosition = source.readInt();
        mHorizontalScrollPosition = source.readInt();

        // Unknown codes fall back to DEFAULT instead of failing; for example, a stored 5 reads
        // back as ButtonState.DEFAULT.
        int buttonStateValue = source.readInt();
        switch (buttonStateValue) {
            case 0:
                mButtonState = ButtonState.DEFAULT;
                break;
            case 1:
                mButtonState = ButtonState.HIGHLIGHTED;
                break;
            case 2:
                mButtonState = ButtonState.SELECTED;
                break;
            default:
                mButtonState = ButtonState.DEFAULT;
        }
        int expandingStateValue = source.readInt();
        switch (expandingStateValue) {
            case 0:
                mExpandingState = ExpandingState.DEFAULT;
                break;
            case 1:
                mExpandingState = ExpandingState.EXPANDED;
                break;
            default:
                mExpandingState = ExpandingState.DEFAULT;
        }
        mChildrenStates = new HashMap<Integer, AODViewState>();
        // Reads exactly the count that was written. Each entry is an int key followed by a nested
        // state loaded with this class's class loader.
        int COUNT = source.readInt();
        for(int i = 0; i < COUNT; i++) {
            Integer key = source.readInt();
            AODViewState value = source.readParcelable(AODViewState.class.getClassLoader());
            mChildrenStates.put(key, value);
        }
    }

    /**
     * Parcelable requires this creator; createFromParcel hands the Parcel to the private
     * constructor above.
     */
    public static final Creator<AODViewState> CREATOR = new Creator<AODViewState>() {
        @Override
        public AODViewState createFromParcel(Parcel source) {
            return new AODViewState(source);
        }

        @Override
        public AODViewState[] newArray(int size) {
            return new AODViewState[size];
        }
    };
}
