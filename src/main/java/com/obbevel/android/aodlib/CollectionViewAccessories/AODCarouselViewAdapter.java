/*
 * Supplies carousel pages to a pager from the models held in an AODCollectionData. Before any
 * lookup it turns each pager position into a data index, so a circular carousel can show copies of
 * the last and first items at its two ends. instantiateItem builds a page view from its model,
 * restores that index's child state from the shared AODViewState and attaches a click handler;
 * destroyItem detaches and releases the page. setPrimaryItem records the shown index as the
 * collection's current item and syncs the enclosing fragment layout's toolbar. Circular mode is
 * detected lazily, so getCount includes the two extra pages only after a position has been mapped.
 */
package com.obbevel.android.aodlib.CollectionViewAccessories;

import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.Models.AODToolBarModel;
import com.obbevel.android.aodlib.Views.AODCarouselView;
import com.obbevel.android.aodlib.Views.AODFragmentLevelLayout;
import com.obbevel.android.aodlib.Views.AODPlaceHolderView;

/**
 * Adapter for carousel primary collection view.
 */
public class AODCarouselViewAdapter extends PagerAdapter {
    private static final String LOG_TAG = AODCarouselViewAdapter.class.getSimpleName();
    /**
     * -1 means no item is expanded. Any other value expands every page and wraps it in a
     * ScrollView, while only the page at this data index gets transition names.
     */
    private int mExpandedItemIndex = -1;
    private AODCollectionData mCollectionData;
    private AODViewState mViewState;
    /**
     * Set to true the first time switchToDataIndex sees a circular AODCarouselView, and never
     * reset in this class; getCount depends on it.
     */
    private boolean mIsCircular;

    public AODCarouselViewAdapter(AODCollectionData collectionData, AODViewState viewState, int expandedItemIndex) {
        mCollectionData = collectionData;
        mViewState = viewState;
        mExpandedItemIndex = expandedItemIndex;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // The toolbar lookup and the current item both use the data index, not the pager position.
        // setCurrentItem rejects an index at or beyond the model count and keeps the previous
        // current item.
        position = switchToDataIndex(container, position);
        mCollectionData.setCurrentItem(position);

        AODToolBarModel toolBarData = mCollectionData.getToolBarModel(position);
        // The toolbar lives on the nearest enclosing AODFragmentLevelLayout; when there is none,
        // toolbar handling is skipped entirely.
        View fragmentContainer =
                AODViewUtil.findOuterViewBasedOnType(AODFragmentLevelLayout.class, container);
        if (fragmentContainer != null) {
            // A page with a toolbar model replaces the toolbar content and marks the toolbar
            // enabled; a page without one removes the toolbar only when the flag says one was
            // shown.
            if (toolBarData != null) {
                mCollectionData.setToolBarEnabled(true);
                ((AODFragmentLevelLayout)fragmentContainer).updateToolBarContent(toolBarData);
            } else {
                if (mCollectionData.isToolBarEnabled()) {
                    ((AODFragmentLevelLayout)fragmentContainer).removeToolBar();
                }
            }
        }

    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        AODModel model;
        // Final copy so the anonymous click listener below can capture the model.
        final AODModel _model;
        View wrappedView;
        // The model lookup and the child view state are both keyed by the data index, so each
        // wrap-around page shares its state object with the real page it mirrors.
        position = switchToDataIndex(collection, position);

        model = mCollectionData.getModelCollection().get(position);
        if (model == null) {
            // No model for this position: show a placeholder
            wrappedView = new AODPlaceHolderView(collection.getContext());
        } else {
            _model = model;
            View view;
            // The view is built from the model's view key with no parent or reuse view. Its
            // properties are mapped first, then its saved state is restored and the expanding
            // state set, and styles are applied last.
            view = model.createView(null, model.getViewKey(),
                    null, collection.getContext(), null);
            model.mapProperties(view, false);
            restoreAODViewStateForItem(view, position);

            // In expanded mode every page is forced to EXPANDED, not only the one at
            // mExpandedItemIndex.
            if (mExpandedItemIndex != -1) {
                if (view instanceof AODView) {
                    ((AODView) view).getAODViewState().setExpandingState((AODView) view, AODViewState.ExpandingState.EXPANDED);
                }
            }
            model.mapStyles(view);

            if (position == mExpandedItemIndex) {
                setTransitionName(view, model);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _model.setClickAction(v.getContext(), v);
                    // Report the click to the metrics manager
                    AODModelService.getInstance(v.getContext()).getMetricsManager().logAction(_model, null);
                }
            });
            // The returned object is the view added to the container, so in expanded mode
            // destroyItem and isViewFromObject work on the ScrollView wrapper.
            if (mExpandedItemIndex != -1) {
                ScrollView scrollView = new ScrollView(collection.getContext());
                scrollView.addView(view);
                collection.addView(scrollView);
                wrappedView = scrollView;
            } else {
                collection.addView(view);
                wrappedView = view;
            }
        }
        return wrappedView;
    }

    /**
     * Maps a pager position to a data index, accounting for the extra
     * wrap-around pages at both ends of a circular carousel.
     * @param collection the pager container
     * @param currentIndex the pager position
     * @return corrected index
     */
    private int switchToDataIndex(ViewGroup collection, int currentIndex) {
        int config = currentIndex;
        if (collection instanceof AODCarouselView && ((AODCarouselView) collection).isCircular()) {
            mIsCircular = true;
            int dataSize = mCollectionData.getModelCollection().size();
            // Example with three models in a circular carousel: the pager count is 5, so position
            // 0 maps to 2, positions 1 to 3 map to 0 to 2, and position 4 maps to 0. Non-circular
            // containers get the position back unchanged.
            if (currentIndex == 0) {
                config = dataSize - 1;
            } else if ((currentIndex == dataSize + 1)) {
               config = 0;
            } else {
                config = currentIndex - 1;
            }
        }
        return config;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        ((View) view).setOnClickListener(null);
        // The listener is cleared first, so the removed view no longer references the model
        // captured by the click closure.
        AODViewUtil.releaseHoldingMemory((View) view);
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        int count = mCollectionData.getModelCollection().size();
        // The two wrap-around pages are added only when there is more than one item, and only
        // after switchToDataIndex has set mIsCircular.
        if (count > 1 && mIsCircular) {
            // Example: three models give five pages, the first showing the last item and the last
            // showing the first. A single item never gets extra pages.
            count += 2;
        }
        return count;
    }

    // Each page takes its title from its tab model
    @Override
    public CharSequence getPageTitle(int position) {
        // Requires a model that has a tab model at this key; if either is missing, a
        // NullPointerException is thrown.
        AODModel model = mCollectionData.getModelCollection().get(position);
        AODModel tabModel = model.getTabModel();
        return tabModel.getTitleText();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view object itself as
        // the page key.
        return view == object;
    }

    public AODCollectionData getCollectionData() {
        return mCollectionData;
    }

    public int getNumberOfItem() {
        // Null-safe: zero items when no collection data is attached.
        return mCollectionData == null ? 0 : mCollectionData.getNumberOfItem();
    }

    public void clearData() {
        // Clears the collection data's own SparseArray in place, so the array is emptied for every
        // holder of it.
        mCollectionData.getModelCollection().clear();
    }

    private void setTransitionName(View view, AODModel model) {
        // Transition names are set only above Lollipop, so API 21 itself is skipped. The name is
        // the view's tag text plus the model ID, so the view needs a non-null tag, and every
        // descendant receives the same name recursively.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            String name = view.getTag().toString() + model.getModelID();
            view.setTransitionName(name);
            if (view instanceof ViewGroup) {
                int childCount = ((ViewGroup)view).getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childView = ((ViewGroup) view).getChildAt(i);
                    setTransitionName(childView, model);
                }
            }
        }

    }

    private void restoreAODViewStateForItem(View view, int position) {
        // Child states are created on first use and stored back in the shared state, so a page
        // that is destroyed and recreated gets the same state object.
        AODViewState childViewState = mViewState.getChildState(position);
        if (childViewState == null) {
            childViewState = new AODViewState();
            mViewState.addChildState(position, childViewState);
        }

        if (view instanceof AODView) {
            ((AODView) view).restoreAODViewState(childViewState);
        }
    }
}
