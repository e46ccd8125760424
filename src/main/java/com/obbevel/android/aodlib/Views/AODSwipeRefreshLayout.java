/*
 * Wraps a single list or grid child in a pull-to-refresh container and makes the pair act as one
 * AODView. Most AOD calls are forwarded: setters and notifications go to every AODView child,
 * while getters return the value of the first AODView child found, or null when there is none.
 * Shadow, border, cached-style and reset calls look only at the child at index 0. A pull asks each
 * refreshable child to refresh its content. On attach, the spinner offset is placed below the top
 * guide reported by the parent, and saved state carries the child's id so a freshly generated id
 * can be replaced on restore.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;

import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODContentRefreshableView;
import com.obbevel.android.aodlib.Interfaces.AODLayoutTopGuideLengthProvider;
import com.obbevel.android.aodlib.Interfaces.AODTopPaddingForTitleBarImp;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.R;

import java.util.HashMap;
import java.util.List;

public class AODSwipeRefreshLayout extends SwipeRefreshLayout implements AODView, AODTopPaddingForTitleBarImp, AODBubbleActionChainNode, AODLayoutTopGuideLengthProvider
{
  /**
   * Selects which single child the constructor builds.
   */
  public enum ChildType
  {
    ListView,
    GridLayout
  }

  /**
   * Only one child is created, with a newly generated id each time; a null or unmatched type
   * leaves the layout with no child, so every forwarding method below then does nothing or returns
   * null or false.
   */
  public AODSwipeRefreshLayout(Context context, final ChildType childType)
  {
    super(context);

    if (childType == ChildType.ListView) {
      final AODListView listView = new AODListView(context);
      listView.setId(AODViewUtil.generateViewId());
      addView(listView);
    }

    if (childType == ChildType.GridLayout)
    {
      LayoutInflater gridInflater = LayoutInflater.from(context);
      // The grid is inflated without a parent and then attached by addView, so layout attributes
      // on the root of that XML are not applied here.
      final AODGridLayout gridLayout = (AODGridLayout) gridInflater.inflate(R.layout.aod_gridlayout, null);
      gridLayout.setId(AODViewUtil.generateViewId());
      addView(gridLayout);
    }

    setOnRefreshListener(new OnRefreshListener() {
      @Override
      public void onRefresh()
      {
        // On each pull, every child that can refresh its content is asked to do so with true; the
        // spinner is turned off as soon as those calls return.
        int count = getChildCount();

        for (int i = 0; i < count; i++)
        {
          View view = getChildAt(i);

          if (view instanceof AODContentRefreshableView) {
            ((AODContentRefreshableView) view).refreshContent(true);
          }
        }

        setRefreshing(false);
      }
    });
  }

  @Override
  public void setAODData(HashMap<String, Object> data)
  {
    int count = getChildCount();

    for (int i = 0; i < count; i++) {
      View subView = getChildAt(i);

      if (subView instanceof AODView) {
        ((AODView)subView).setAODData(data);
      }
    }
  }

  @Override
  public void setAODStyle(AODStyle style)
  {
    int count = this.getChildCount();

    for (int i = 0; i < count; i++) {
      View subView = this.getChildAt(i);

      if (subView instanceof AODView) {
        //Set the style for the child view in the refreshlayout
        ((AODView)subView).setAODStyle(style);
      }
    }

    // Refresh is only ever switched off here; a later style with refresh enabled does not switch
    // it back on.
    if(!style.isRefreshEnabled())
    {
      this.setEnabled(false);
    }
  }

  /*Notify data was updated in the model. The AODView might want to process this notification. A good example would be an ActionButton
  * that needs to enable/disable it self based on changes in the studio model*/
  @Override
  public void onModelDataUpdated(HashMap<String, Object> recentChanges)
  {
    int count = getChildCount();

    for (int i = 0; i < count; i++) {
      View subView = getChildAt(i);

      if (subView instanceof AODView) {
        ((AODView)subView).onModelDataUpdated(recentChanges);
      }
    }
  }

  @Override
  public AODStyle.AODFrame getAODFrame() {
    // Only the first AODView child's frame is returned; later children are not consulted, unlike
    // the setter, which reaches all of them.
    int count = getChildCount();

    for (int i = 0; i < count; i++)
    {
      View view = getChildAt(i);

      if (view != null && view instanceof AODView) {
        return ((AODView) view).getAODFrame();
      }
    }

    return null;
  }

  @Override
  public void setAODFrame(AODStyle.AODFrame frame) {
    int count = getChildCount();

    for (int i = 0; i < count; i++) {
      View view = getChildAt(i);

      if (view != null && view instanceof AODView) {
        ((AODView) view).setAODFrame(frame);
      }
    }
  }

  @Override
  public int[] getMargin() {
    int count = getChildCount();

    for (int i = 0; i < count; i++) {
      View view = getChildAt(i);

      if (view != null && view instanceof AODView) {
        return ((AODView) view).getMargin();
      }
    }

    return null;
  }

  @Override
  public void setMargin(int[] margin) {
    int count = getChildCount();

    for (int i = 0; i < count; i++) {
      View view = getChildAt(i);

      if (view != null && view instanceof AODView) {
        ((AODView) view).setMargin(margin);
      }
    }
  }

  @Override
  public AODStyle.AODShadow getAODShadow() {
    // getChildAt(0) yields null when there are no children, and instanceof is false for null, so
    // this returns null rather than throwing.
    View view = getChildAt(0);
    return view instanceof AODView ? ((AODView) view).getAODShadow() : null;
  }

  @Override
  public void setAODShadow(AODStyle.AODShadow shadow) {
    View view = getChildAt(0);

    if (view instanceof AODView) {
      ((AODView) view).setAODShadow(shadow);
    }
  }

  @Override
  public AODStyle.AODBorder getAODBorder() {
    View view = getChildAt(0);
    return view instanceof AODView ? ((AODView) view).getAODBorder() : null;
  }

  @Override
  public void setAODBorder(AODStyle.AODBorder border) {
    View view = getChildAt(0);

    if (view instanceof AODView) {
      ((AODView) view).setAODBorder(border);
    }
  }

  @Override
  public AODViewState getAODViewState() {
    int count = getChildCount();

    // The first AODView child answers; saving behaves the same way, but restoring sends the given
    // state to every AODView child.
    for (int i = 0; i < count; i++) {
      View view = getChildAt(i);
      if (view instanceof AODView) {
        return ((AODView) view).getAODViewState();
      }
    }

    return null;
  }

  @Override
  public AODViewState saveAODViewState() {
    int count = getChildCount();

    for (int i = 0; i < count; i++) {
      View view = getChildAt(i);
      if (view instanceof AODView) {
        return ((AODView) view).saveAODViewState();
      }
    }

    return null;
  }

  @Override
  public void restoreAODViewState(AODViewState viewState) {
    int count = getChildCount();

    for (int i = 0; i < count; i++) {
      View view = getChildAt(i);
      if (view instanceof AODView) {
        ((AODView) view).restoreAODViewState(viewState);
      }
    }
  }

  @Override
  public void registerStyleToAODView(AODStyle style)
  {
    int count = this.getChildCount();

    for (int i = 0; i < count; i++) {
      View subView = this.getChildAt(i);

      if (subView instanceof AODView) {
        //Register the style with the child view in the refreshlayout
        ((AODView)subView).registerStyleToAODView(style);
      }
    }
  }

  @Override
  public List<AODStyle> getRegisteredAODStyles() {
    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      View view = getChildAt(i);

      if (view instanceof AODView) {
        return ((AODView) view).getRegisteredAODStyles();
      }
    }

    return null;
  }

  @Override
  public AODStyle getValidStyle() {
    int count = getChildCount();

    for (int i = 0; i < count; i++) {
      View view = getChildAt(i);

      if (view != null && view instanceof AODView) {
        return ((AODView) view).getValidStyle();
      }
    }

    return null;
  }

  @Override
  public AODStyle getCurrentStyle() {
    int count = getChildCount();

    for (int i = 0; i < count; i++) {
      View view = getChildAt(i);

      if (view instanceof AODView) {
        return ((AODView) view).getCurrentStyle();
      }
    }

    return null;
  }

  @Override
  public void setCurrentStyle(AODStyle style) {
    int count = getChildCount();

    for (int i = 0; i < count; i++) {
      View view = getChildAt(i);

      if (view instanceof AODView) {
        ((AODView) view).setCurrentStyle(style);
      }
    }
  }

  @Override
  public boolean setStylesIfCached()
  {
    // The same index 0 rule applies here, and false comes back when that child is missing or is
    // not an AODView.
    View childView = getChildAt(0);

    if(childView instanceof AODView)
    {
      return ((AODView) childView).setStylesIfCached();
    }

    return false;
  }

  @Override
  public void resetData() {
    View view = getChildAt(0);

    if (view instanceof AODView) {
      ((AODView) view).resetData();
    }
  }

  @Override
  public void performBubbleAction(final View sourceView, final View bubbleCaller, final String bubbleName)
  {
    // The default action receives this layout as the caller, not the passed bubbleCaller, and null
    // as its final argument.
    AODViewUtil.performDefaultBubbleAction(sourceView, this, bubbleName, null);
  }

  @Override
  public void updateTopPaddingForTitleBar(String refreshTitleBar) {
    int childCount = getChildCount();

    for(int i = 0 ; i < childCount; i++)
    {
      View childView = getChildAt(i);

      if(childView != null && childView instanceof AODTopPaddingForTitleBarImp)
      {
        ((AODTopPaddingForTitleBarImp) childView).updateTopPaddingForTitleBar(refreshTitleBar);
      }
    }
  }

  @Override
  public int getLayoutTopGuideLength()
  {
    ViewParent parent = getParent();

    // An AODConstraintLayout parent is checked first and gives 0; any other parent that provides a
    // guide length is asked for it, and any other parent gives 0.
    if(parent instanceof AODConstraintLayout)
    {
      return 0;
    }
    else if(parent instanceof AODLayoutTopGuideLengthProvider)
    {
      return ((AODLayoutTopGuideLengthProvider) parent).getLayoutTopGuideLength();
    }

    return 0;
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();

    // This runs on every attach, so moving the view under another parent recomputes the offset
    // from that parent.
    setProgressViewOffset();
  }

  private void setProgressViewOffset()
  {
    // The spinner starts at the guide length plus the top padding and ends 60 further down; a
    // guide of 100 and a padding of 20 give a start of 120 and an end of 180, both in pixels as
    // SwipeRefreshLayout takes them. The true flag lets the spinner scale as it appears.
    int topGuideLength = getLayoutTopGuideLength();

    topGuideLength += getPaddingTop();

    this.setProgressViewOffset(true,
        topGuideLength,
        topGuideLength + 60);
  }

  @Override
  public void setTag(Object tag){
    super.setTag(tag);

    int count = this.getChildCount();
    for (int i = 0; i < count; i++) {
      View subView = getChildAt(i);

      if (subView instanceof AODView) {
        // Child tags come from string concatenation, so a tag "list" gives "listchild" and a null
        // tag gives "nullchild".
        subView.setTag(this.getTag() + "child");
      }
    }
  }

  @Override
  public Parcelable onSaveInstanceState() {
    // The superclass state is nested under a key so the restore method can unwrap it before
    // passing it up.
    Bundle bundle = new Bundle();
    bundle.putParcelable("superState", super.onSaveInstanceState());

    int id = 0;
    int count = this.getChildCount();
    // If several children can refresh content, the last one's id is the one kept; with none, 0 is
    // saved.
    for (int i = 0; i < count; i++) {
      View subView = this.getChildAt(i);

      if (subView instanceof AODContentRefreshableView) {
        id = subView.getId();
      }
    }

    bundle.putInt("childID", id);
    return bundle;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;

      // Every AODView child is given the saved id before the framework restores the children. A
      // child built with a newly generated id then finds its own saved state under the id it had
      // when it was saved.
      int count = this.getChildCount();

      for (int i = 0; i < count; i++) {
        View subView = this.getChildAt(i);

        if (subView instanceof AODView) {
          // A bundle without this key yields 0.
          int id = bundle.getInt("childID");
          subView.setId(id);
        }
      }
      // A state that is not a Bundle reaches the superclass unchanged.
      state = bundle.getParcelable("superState");
    }
    super.onRestoreInstanceState(state);
  }
}
