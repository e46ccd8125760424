/*
 * Feeds a tab view's pager with one root fragment per model and keeps the tab strip, the
 * navigation drawer and the title bar in step with the page being shown. getItem registers each
 * page's model with AODModelService before creating its fragment from the model ID. setPrimaryItem
 * reacts only when the shown fragment changes: it updates the selection state of the strip
 * buttons, the user-visible hints and the activity, and then restyles the navigation view from the
 * topmost child fragment.
 */
package com.obbevel.android.aodlib.CollectionViewAccessories;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Fragments.AODFragment;
import com.obbevel.android.aodlib.Fragments.AODRootFragmentForViewPager;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.Views.AODNavigationView;
import com.obbevel.android.aodlib.Views.AODTabView;

import java.util.List;

public class AODTabViewAdapter extends FragmentStatePagerAdapter {
    private static final String LOG_TAG = AODTabViewAdapter.class.getSimpleName();

    private AODCollectionData mCollectionData;
    private Fragment mCurrentPrimaryItem;

    public AODTabViewAdapter(AODActivity aodActivity, AODCollectionData collectionData) {
        super(aodActivity.getSupportFragmentManager());
        mCollectionData = collectionData;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        AODRootFragmentForViewPager fragment = ((AODRootFragmentForViewPager) object);

        if (fragment != this.mCurrentPrimaryItem) {

            // The strip child whose index equals the page position is marked SELECTED and every
            // other AODView is reset to DEFAULT. This relies on each strip child being a
            // FrameLayout whose first child is the button.
            LinearLayout layout = ((AODTabView) mCollectionData.getTargetView()).getStrip();
            if (layout != null) {
                int childCount = layout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View v = ((FrameLayout) layout.getChildAt(i)).getChildAt(0);
                    if (v instanceof AODView) {
                        if (i == position) {
                            ((AODView) v).getAODViewState().setButtonState((AODView) v, AODViewState.ButtonState.SELECTED);
                        } else {
                            ((AODView) v).getAODViewState().setButtonState((AODView) v, AODViewState.ButtonState.DEFAULT);
                        }
                    }
                }
            }

            ((AODActivity) container.getContext()).setSelectedNavigationDrawerItem(position);

            // The previous page loses its user-visible hint before the new one gains it, so only
            // one page is marked visible at a time.
            if (this.mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }

            if (fragment != null) {
                fragment.setUserVisibleHint(true);
            }

            this.mCurrentPrimaryItem = fragment;
            ((AODActivity) container.getContext()).setCurFragmentInViewPager(fragment);

            //Set Title Bar Style
            if (this.mCurrentPrimaryItem != null && this.mCurrentPrimaryItem.getHost() != null) {
                List<Fragment> fragmentList = mCurrentPrimaryItem.getChildFragmentManager().getFragments();

                if (fragmentList != null) {
                    AODFragment highestFragment = null;
                    int count = fragmentList.size();
                    // Walks back from the end of the list to the last non-null entry and treats
                    // that fragment as the one on top. Every entry must be an AODFragment.
                    while (count > 0 && highestFragment == null) {
                        highestFragment = (AODFragment) fragmentList.get(count - 1);
                        count--;
                    }

                    View v = highestFragment != null ? highestFragment.getView() : null;

                    if (v != null) {
                        // The fragment's view must sit directly inside an AODNavigationView, which
                        // then takes its title bar style and its navigation and menu items from
                        // the fragment's model.
                        AODNavigationView navigationView = (AODNavigationView) v.getParent();
                        navigationView.updateTitleBarStyle(highestFragment.getModel());
                        navigationView.setNavigationItem(highestFragment.getModel());
                        navigationView.setMenuItem(highestFragment.getModel());
                    }
                }
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Pages follow the collection's order by index. The key at that index is used to fetch the
        // model, and the model must be registered before the fragment is created, because the
        // fragment receives only the model ID.
        int storeKey = mCollectionData.getModelCollection().keyAt(position);
        AODModel data = mCollectionData.getModelCollection().get(storeKey);

        AODModelService.getInstance(mCollectionData.getTargetView().getContext()).registerModel(data.getModelID(), data);
        Fragment fragment = AODRootFragmentForViewPager.newInstance(data.getModelID());

        return fragment;
    }

    @Override
    public int getCount() {
        int count = mCollectionData.getNumberOfItem();
        return count;
    }

    public Fragment getCurrentFragment() {
        return mCurrentPrimaryItem;
    }
}
