/*
 * Holds the models behind a collection view in a SparseArray keyed by item index. Alongside them
 * it keeps the current item, a toolbar flag, a weak reference to the target view and a two-way map
 * between model view keys and sequential view-type numbers. Incoming data can be checked with
 * isDataValid and is merged through mergeData, which dispatches on its runtime type: array inputs
 * replace the whole collection, while JSON-object inputs put entries under their integer keys.
 * Unless the merge comes from an item view click, each merged entry also gets a fresh child
 * AODViewState on the target view. Adapters then read models, toolbar models and view types by
 * index.
 */
package com.obbevel.android.aodlib.CollectionViewAccessories;

import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.Models.AODToolBarModel;
import com.obbevel.android.aodlib.Views.AODCarouselView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object keeps track of the current collection of model objects
 * used for item view generation and update.
 */
public class AODCollectionData {
    /***** CONSTANTS *****/
    private static final String LOG_TAG = AODCollectionData.class.getSimpleName();

    /***** MEMBERS *****/
    private SparseArray<AODModel> mModelCollection;
    /**
     * Data index of the item being shown; the carousel adapter updates it through setCurrentItem.
     */
    private int mCurrentItem;
    private boolean mIsToolBarEnabled;
    /**
     * A weak reference does not keep the view alive, so get() can return null once the view is
     * collected; the JSON merges check for this before building models.
     */
    private WeakReference<View> mTargetView;
    /**
     * The two maps are inverses, one from view key to type number and one back. typeCount is the
     * next unused number and equals the count of distinct keys seen.
     */
    private HashMap<String, Integer> mViewKeyToTypeMap = new HashMap<String, Integer>();
    private HashMap<Integer, String> mTypeToViewKeyMap = new HashMap<Integer, String>();
    private int typeCount;
    private boolean mIsNotifyAdapterRequested;
    private String mDataKey;

    public AODCollectionData(WeakReference<View> targetView, int currentItem) {
        mTargetView = targetView;
        mCurrentItem = currentItem;
        mModelCollection = new SparseArray<AODModel>();
    }

    /**
     * Unrecognised types, including null, are ignored. JSON errors are logged and swallowed, which
     * can leave the collection partly filled because array merges clear it first.
     */
    public void mergeData(Object data, boolean isItemViewClick, boolean hasIndexData) {
        if (data instanceof AODModel[]) {
            mergeFromModelArray((AODModel[])data, isItemViewClick, hasIndexData);
        } else if (data instanceof JSONArray) {
            try {
                mergeFromJSONArray((JSONArray) data, isItemViewClick);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Data loading error: " + data.toString(), e);
            }
        } else if (data instanceof JSONObject) {
            try {
                mergeFromJSONObject((JSONObject) data, isItemViewClick);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Data loading error: " + data.toString(), e);
            }
        } else if (data instanceof AODModel) {
            try {
                mergeFromModel((AODModel) data, isItemViewClick);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Data loading error: " + data.toString(), e);
            }
        }
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public SparseArray<AODModel> getModelCollection() {
        return mModelCollection;
    }

    public boolean setCurrentItem(int currentItem) {
        // Rejects an index at or beyond the model count, returning false and keeping the previous
        // value.
        if (currentItem >= mModelCollection.size()) { return false; }
        mCurrentItem = currentItem;
        return true;
    }

    public void updateCurrentItemInTargetView() {
        // Does nothing unless the target view is still alive and is an AODCarouselView.
        if (mTargetView == null || !(mTargetView.get() instanceof AODCarouselView)) {
            return;
        }
        ((AODCarouselView) mTargetView.get()).setCurrentItem(mCurrentItem);
    }

    public void setTargetView(WeakReference<View> targetView) {
        mTargetView = targetView;
    }

    public AODToolBarModel getToolBarModel(int position) {
        // size() counts stored entries, not the highest key, so with sparse keys an in-range
        // position can still hold no model; both checks then return null.
        if (position < mModelCollection.size()) {
            if (mModelCollection.get(position) != null) {
                return mModelCollection.get(position).getToolBarModel();
            }
        }
        // Position out of range or no model there
        return null;
    }
    public View getTargetView() {
        if (mTargetView == null) {
            return null;
        }
        return mTargetView.get();
    }

    public boolean isToolBarEnabled() {
        return mIsToolBarEnabled;
    }

    public void setToolBarEnabled(boolean toolBarEnabled) {
        mIsToolBarEnabled = toolBarEnabled;
    }

    public int getNumberOfItem() {
        return mModelCollection == null ? 0 : mModelCollection.size();
    }

    /**
     * Replaces the models with the array in order, under keys 0 to n-1, and gives each index a
     * fresh child state. The type map is not updated here, and a present target view must
     * implement AODView for the cast.
     */
    public void createDataListForArticleGalleryLayout(AODModel[] data) {
        mModelCollection.clear();
        for (int i = 0; i < data.length; i++) {
            // add model to collection
            mModelCollection.put(i, data[i]);
            // add a view state for this element to the target view
            if (mTargetView != null && mTargetView.get() != null) {
                ((AODView) mTargetView.get()).getAODViewState().addChildState(i, new AODViewState());
            }
        }
    }

    public void clearModels() {
        // Installs a new empty SparseArray instead of clearing the old one, so an array obtained
        // earlier from getModelCollection keeps its old contents.
        mModelCollection = new SparseArray<AODModel>();
    }

    public void setModelCollection(SparseArray<AODModel> data) {
        // Takes the caller's SparseArray as is; later merges modify that same object.
        mModelCollection = data;
    }

    /**
     * Example: models with view keys "header", "card", "header" give header=0 and card=1 and leave
     * typeCount at 2; a repeated key changes nothing.
     */
    public void updateTypeMap(AODModel model) {
        String viewKey = model.getViewKey();
        if (!mViewKeyToTypeMap.containsKey(viewKey)) {
            mViewKeyToTypeMap.put(viewKey, typeCount);
            mTypeToViewKeyMap.put(typeCount, viewKey);
            typeCount++;
        }
    }

    /**
     * The argument is a type number, not an item position; an unknown number gives null.
     */
    public String getViewType(int position) {
        return mTypeToViewKeyMap.get(position);
    }

    public int getViewTypeCount() {
        return typeCount;
    }

    public int getItemViewType(int position) {
        // Unboxes the mapped type, so the model at this position must exist and its view key must
        // have passed through updateTypeMap; otherwise a NullPointerException is thrown.
        return mViewKeyToTypeMap.get(mModelCollection.get(position).getViewKey());
    }

    public String getDataKey() {
        return mDataKey;
    }

    public void setDataKey(String dataKey) {
        mDataKey = dataKey;
    }

    public boolean isNotifyAdapterRequested() {
        return mIsNotifyAdapterRequested;
    }

    public void setNotifyAdapterRequested(boolean isNotifyAdapterRequested) {
        mIsNotifyAdapterRequested = isNotifyAdapterRequested;
    }

    /**
     * Null and unsupported types are invalid. An empty model array counts as valid, but an empty
     * JSON array does not, and neither does a JSON object with no keys or an AODModel whose data
     * has no keys.
     */
    public static boolean isDataValid(Object data) {
        boolean result = false;
        if (data instanceof AODModel[]) {
            result = isModelArrayValid((AODModel[])data);
        } else if (data instanceof JSONArray) {
            result = isJSONArrayValid((JSONArray)data);
        } else if (data instanceof JSONObject) {
            result = isJSONObjectValid((JSONObject)data);
        } else if (data instanceof AODModel) {
            result = isJSONObjectValid(((AODModel)data).getData());
        }
        return result;
    }

    private static boolean isModelArrayValid(AODModel[] subModelArray) {
        return subModelArray != null;
    }

    private static boolean isJSONArrayValid(JSONArray array) {
        return array != null && array.length() != 0;
    }

    private static boolean isJSONObjectValid(JSONObject data) {
        boolean result = false;
        if (data != null) {
            // names() returns null for an object with no keys, hence the null check.
            JSONArray keys = data.names();
            result = keys != null && keys.length() != 0;
        }
        return result;
    }

    private void mergeFromModelArray(AODModel[] subModelArray, boolean isItemViewClick, boolean hasIndexData) {
        if (subModelArray != null) {
            // Replaces the whole collection and extends the type map with every model's view key.
            mModelCollection.clear();
            int subModelArrayLength = subModelArray.length;
            AODModel subModel;
            for (int i = 0 ; i < subModelArrayLength; i++) {
                subModel = subModelArray[i];
                // Every element must be non-null, since updateTypeMap reads its view key.
                updateTypeMap(subModel);
                if (hasIndexData) {
                    // The key comes from the model's own "index" field, and optInt gives 0 when
                    // that field is missing or not numeric; among models with the same key, the
                    // later one wins. Example: indices 4 and 7 produce keys 4 and 7, while the
                    // child states are still keyed by loop positions 0 and 1.
                    int realIndex = subModel.getData().optInt("index");
                    mModelCollection.put((realIndex), subModel);
                } else {
                    mModelCollection.put(i, subModel);
                }
                // On an item view click no child states are added; otherwise a new one is added
                // for each loop position.
                if (!isItemViewClick) {
                    if (mTargetView != null && mTargetView.get() instanceof AODView) {
                        ((AODView) mTargetView.get()).getAODViewState().addChildState(i, new AODViewState());
                    }
                }

            }
        }
    }

    private void mergeFromJSONArray(JSONArray data, boolean isItemViewClick) throws JSONException {
        if (data != null) {
            mModelCollection.clear();
            int dataLength = data.length();
            for (int i = 0 ; i < dataLength; i++) {
                // Each element must be a JSON object, or the cast throws ClassCastException.
                JSONObject subData = (JSONObject) data.get(i);
                // The model needs a Context from the target view, so if the view has been
                // collected every element is skipped and the collection stays empty after the
                // clear.
                if (mTargetView != null && mTargetView.get() != null) {
                    AODModel model = new AODModel(subData, AODModelService.getInstance(mTargetView.get().getContext()));
                    updateTypeMap(model);
                    mModelCollection.put(i, model);
                    if (!isItemViewClick) {
                        if (mTargetView != null && mTargetView.get() instanceof AODView) {
                            ((AODView) mTargetView.get()).getAODViewState().addChildState(i, new AODViewState());
                        }
                    }
                }
            }
        }
    }

    private void mergeFromJSONObject(JSONObject data, boolean isItemViewClick) throws JSONException {
        // Unlike the array merges, this does not clear first: entries are put under their parsed
        // keys, overwriting models with the same key and keeping all others.
        if (data != null && data.names() != null) {
            // Keys are expected to be integer indices
            JSONArray names = data.names();
            int dataLength = names.length();
            for (int i = 0 ; i < dataLength; i++) {
                String key = names.get(i).toString();
                // Integer.parseInt throws NumberFormatException for a non-integer key, and that
                // exception propagates out of mergeData.
                int dataKey = Integer.parseInt(key);
                JSONObject subData = (JSONObject) data.get(key);
                if (mTargetView != null && mTargetView.get() != null) {
                    AODModel model = new AODModel(subData, AODModelService.getInstance(mTargetView.get().getContext()));
                    updateTypeMap(model);
                    mModelCollection.put(dataKey, model);
                    // Child states are keyed by the iteration position i, while models are keyed
                    // by dataKey.
                    if (!isItemViewClick) {
                        if (mTargetView != null && mTargetView.get() instanceof AODView) {
                            ((AODView) mTargetView.get()).getAODViewState().addChildState(i, new AODViewState());
                        }
                    }
                }
            }
        }
    }

    private void mergeFromModel(AODModel data, boolean isItemViewClick) throws JSONException {
        if (data != null) {
            // Merges the model's backing JSON object under its integer keys; a model whose data is
            // null adds nothing.
            mergeFromJSONObject(data.getData(), isItemViewClick);
        }
    }
}
