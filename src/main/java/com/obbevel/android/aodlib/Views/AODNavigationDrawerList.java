/*
 * Shows the navigation drawer's entries as an AODListView, with item taps arriving through
 * performBubbleAction instead of the item-click listener. A tap sets the AODTabView, found by the
 * tag passed to the constructor, to the tapped page, then closes the enclosing DrawerLayout. It
 * also marks the tapped row's content as SELECTED and the other rows as DEFAULT. setSelectedItem
 * stores a pending index in mIndex. updateButtonState applies it, and onLayout retries it until
 * the row is present, after which mIndex goes back to -1.
 */
package com.obbevel.android.aodlib.Views;

import static com.obbevel.android.aodlib.Helpers.AODViewState.ButtonState.DEFAULT;
import static com.obbevel.android.aodlib.Helpers.AODViewState.ButtonState.SELECTED;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.CollectionViewAccessories.AODListViewAdapter.AODListConvertViewFrame;
import com.obbevel.android.aodlib.Interfaces.AODView;

/**
 * The difference between this AODNavigationDrawerList and its parent class AODListView is
 * that the performBubbleAction switches the target (the requestor) AODTabView to the tapped
 * page, closes the drawer and updates the button states of the items.
 *
 * @see {@link AODListView}
 */
public class AODNavigationDrawerList extends AODListView {
  private String mRequestor;
  private int mIndex = -1;

  public AODNavigationDrawerList(Context context, String requestor) {
    super(context);
    this.mRequestor = requestor; /* the tag of the AODTabView */
    // Removes the scroll listener installed by AODListView, so the drawer never asks for more data
    // while scrolling.
    this.setOnScrollListener(null);
  }

  @Override
  public void performBubbleAction(View sourceView, View caller, String value) {
    // Only taps from row frames are handled. The frame's index gives the page to open.
    if (caller instanceof AODListConvertViewFrame) {
      int position = ((AODListConvertViewFrame) caller).getIndex();
      // The context must be an AODActivity, and a view tagged with the requestor must be an
      // AODTabView.
      AODTabView tabView = (AODTabView) ((AODActivity) this.getContext())
          .getRootView().findViewWithTag(mRequestor);
      tabView.setPageTo(position, false);
      ((DrawerLayout) this.getParent()).closeDrawer(this);
      int count = getChildCount();
      AODListConvertViewFrame view;
      for (int i = 0; i < count; i++) {
        // The tapped row is marked through sourceView. Every other child frame has its first child
        // reset to DEFAULT.
        if (i == position) {
          ((AODView) sourceView).getAODViewState().setButtonState((AODView) sourceView, SELECTED);
        } else {
          view = (AODListConvertViewFrame) getChildAt(i);
          ((AODView) view.getChildAt(0)).getAODViewState()
              .setButtonState((AODView) view.getChildAt(0), DEFAULT);
        }
      }
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // A pending selection is applied before the superclass lays out the rows.
    if (mIndex != -1) {
      updateButtonState();
    }
    super.onLayout(changed, l, t, r, b);
  }

  /**
   * If no child matches the position yet, mIndex stays set and the next onLayout tries again.
   */
  public void setSelectedItem(int position) {
    mIndex = position;
    updateButtonState();
  }

  private void updateButtonState() {
    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      AODListConvertViewFrame view = (AODListConvertViewFrame) getChildAt(i);
      if (i == mIndex) {
        ((AODView) view.getChildAt(0)).getAODViewState().setButtonState((AODView) view
            .getChildAt(0), SELECTED);
        // Cleared once applied, so later layouts no longer force this selection.
        mIndex = -1;
      } else {
        ((AODView) view.getChildAt(0)).getAODViewState().setButtonState((AODView) view
            .getChildAt(0), DEFAULT);
      }
    }
  }
}
