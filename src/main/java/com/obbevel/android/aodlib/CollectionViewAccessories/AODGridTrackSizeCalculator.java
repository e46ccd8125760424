package com.obbevel.android.aodlib.CollectionViewAccessories;

import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;

import com.obbevel.android.aodlib.Models.AODModel;
import com.obbevel.android.aodlib.Views.AODGridLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class represents the grid template list. The primary purpose of
 * the class is to create and hold a list of Rects that represent the
 * physical pixel rectangles for each view in the grid layout.
 */
public class AODGridTrackSizeCalculator {

    /**
     * Track units: 0 is pixels, 1 is percent, 2 is fractional share of the leftover space.
     */
    public static class AODGridTrackType {
        private static final int PIXEL = 0;
        private static final int PERCENT = 1;
        private static final int FR = 2;

        public static int PIXEL() {
            return PIXEL;
        }

        public static int PERCENT() {
            return PERCENT;
        }

        public static int FR() {
            return FR;
        }
    }

    /**
     * How value is read depends on type: pixels, a percentage, or an fr weight.
     */
    public static class AODGridTrack {
        float value;
        int type;

        public AODGridTrack(float v, int t) {
            value = v;
            type = t;
        }
    }

    private int mCurrentHeight;//current total height of layout
    private int mCurrentWidth;//current total width of layout
    private List<AODGridTemplate> mLayoutInfo;
    private List<Rect> mRectangleList;
    private boolean mCanScrollVertically;
    private WeakReference<AODGridLayout> mLayout;//Actual UI grid layout
    private int mNumberOfItem;
    private static final String LOG_TAG = AODGridTrackSizeCalculator.class.getSimpleName();
    private WeakReference<AODGridLayoutManager> mManager;//Manager of this grid

    /**
     * Templates are parsed at once. Pixel rectangles wait for getRectangleList, because they need
     * the layout's measured size.
     */
    public AODGridTrackSizeCalculator(JSONArray templates, WeakReference<AODGridLayout> layout, int numberOfItem, boolean canScrollVertically, WeakReference<AODGridLayoutManager> mManager) {
        mLayout = layout;
        mLayoutInfo = gridTemplatesParser(templates);
        mNumberOfItem = numberOfItem;
        mCanScrollVertically = canScrollVertically;
        mRectangleList = new ArrayList<>();
        mCurrentHeight = 0;
        this.mManager = mManager;
    }

    /**
     * This will return a list of AODGridTemplates which represent
     * each of the different types of templates that are provided.
     * This does not calculate the physical pixel rectangles. It is
     * only a parser.
     * @param templates A JSON representation of all the templates
     * @return A list of AODGridTemplates corresponding to each of the
     * JSON templates passed to the function.
     */
    public List<AODGridTemplate> gridTemplatesParser(JSONArray templates) {
        // Templates that getJSONObject cannot read are skipped. A template whose own parsing
        // logged an error is still added.
        List<AODGridTemplate> list = new ArrayList<>();
        for (int i = 0; i < templates.length(); i++) {
            AODGridTemplate curTemp = null;
            try {
                curTemp = new AODGridTemplate(templates.getJSONObject(i));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "template at position: " + i + " is missing: " + templates.toString(), e);
            }
            if (curTemp != null) {
                list.add(curTemp);
            }
        }
        return new ArrayList<>(list);
    }

    /**
     * This will convert the layout info into a list of
     * rectangles. Each of these rectangles corresponds
     * to the physical pixel coordinates of the upper left
     * and lower right points for each view on the grid.
     * @return A list of Rectangles for each view on the grid
     */
    public List<Rect> getRectangleList() {
        // createTemplateLists must run first: it fills each template's pixel list and its height
        // and width, which the offsets below use. Templates are stacked along the scroll axis.
        // Example: templates 300 and 200 px tall with top padding 10 put the second one's rects
        // 310 px down. Each call appends to mRectangleList and advances the running offset.
        createTemplateLists();
        for (int tempIndex = 0; tempIndex < mLayoutInfo.size(); tempIndex++) {
            final List<Rect> rectList = mLayoutInfo.get(tempIndex).getPhysicalPixelRectangleList();
            for (int viewIndex = 0; viewIndex < rectList.size(); viewIndex++) {
                // Copied so the template keeps template-local coordinates, which
                // addMoreRectangleForViews reuses.
                Rect viewRect = new Rect(rectList.get(viewIndex));
                if (mCanScrollVertically) {
                    viewRect.top += mCurrentHeight + mLayout.get().getPaddingTop();
                    viewRect.bottom += mCurrentHeight + mLayout.get().getPaddingTop();
                } else {
                    viewRect.left += mCurrentWidth + mLayout.get().getPaddingLeft();
                    viewRect.right += mCurrentWidth + mLayout.get().getPaddingLeft();
                }
                mRectangleList.add(viewRect);
            }
            if (mCanScrollVertically) {
                mCurrentHeight += mLayoutInfo.get(tempIndex).getTemplateHeight();
            } else {
                mCurrentWidth += mLayoutInfo.get(tempIndex).getTemplateWidth();
            }
        }
        // Repeats the last template until every item has a rectangle.
        addMoreRectangleForViews();
        return mRectangleList;
    }


    /**
     * Determines the size of all rows/columns for the template.
     * @param data The rows or columns information from the template
     * @param totalSpace The total number of pixels that are available
     *                   along the rows or columns.
     * @return An array of integers corresponding to the number of pixels
     * each of the tracks get for the given template.
     */
    public int[] getLaneSpace(AODGridTrack[] data, int totalSpace) {
        // Pixel tracks take their fixed size. Percent tracks take a share of the layout's measured
        // size across the scroll axis: width when scrolling vertically, whatever data describes.
        // Fr tracks split what is left in proportion to their values: the divisor is the sum of
        // the fr values. Example: total 1000, width 1000, [200px, 10%, 1fr, 1fr] gives 200, 100,
        // 350, 350, and [2fr, 1fr] in 300 gives 200, 100. Casts truncate, and a track of unknown
        // type gets 0.
        float fr_num = 0;
        int laneSpace[] = new int[data.length];
        for (int j = 0; j < data.length; j++) {
            if (data[j].type == AODGridTrackType.PIXEL()) {
                int curSize = (int) data[j].value;
                totalSpace -= curSize;
                laneSpace[j] = curSize;
            } else if (data[j].type == AODGridTrackType.FR()) {
                fr_num += data[j].value;
            } else if (data[j].type == AODGridTrackType.PERCENT()) {
                int parentSize;
                if (mCanScrollVertically) {
                    parentSize = mLayout.get().getMeasuredWidth();
                } else {
                    parentSize = mLayout.get().getMeasuredHeight();
                }
                int curSize = (int) (data[j].value * 0.01 * parentSize);
                totalSpace -= curSize;
                laneSpace[j] = curSize;
            }
        }
        if (fr_num != 0) {
            // If the fixed tracks exceed totalSpace, this share is negative.
            float frSpace = totalSpace / fr_num;
            for (int j = 0; j < data.length; j++) {
                if (data[j].type == AODGridTrackType.FR()) {
                    laneSpace[j] = (int) (data[j].value * frSpace);
                }
            }
        }
        return laneSpace;
    }

    /**
     * Should be called when the data set changes. It will make sure
     * every item has a rectangle in the current rectangle list.
     * @param dataList An array of all the models on the grid
     */
    public void notifyDataSetChanged(SparseArray<AODModel> dataList) {
        // Only an empty list triggers a full calculation; later calls just append rectangles for
        // added items.
        mNumberOfItem = dataList.size();
        if (mRectangleList.size() == 0) {
            mManager.get().setRectList(getRectangleList());
        }
        addMoreRectangleForViews();
    }

    /**
     * Goes through each template and calculates the physical pixel
     * rectangle coordinates.
     */
    private void createTemplateLists() {
        // Converts each template's cell-index rects into pixel rects in place. left is the sum of
        // the column sizes before its index, and right is the sum through its index, hence the +1.
        // Example: columns [100, 200, 300] and cells 1..2 give left 100, right 600. Because the
        // rects are overwritten, this must run only once per template.
        for (AODGridTemplate gt : mLayoutInfo) {
            int[] rowsSpace = getLaneSpace(gt.getRows(), mLayout.get().getMeasuredHeight());
            int[] colsSpace = getLaneSpace(gt.getCols(), mLayout.get().getMeasuredWidth());
            int tempHeight = 0;
            for (int i = 0; i < rowsSpace.length; i++) {
                tempHeight += rowsSpace[i];
            }
            gt.setTemplateHeight(tempHeight);
            int tempWidth = 0;
            for (int i = 0; i < colsSpace.length; i++) {
                tempWidth += colsSpace[i];
            }
            gt.setTemplateWidth(tempWidth);
            // Rects are fetched by key i, so area keys must be exactly 0..n-1. Key order becomes
            // view order.
            for (int i = 0; i < gt.getRectangles().keySet().size(); i++) {
                Rect cur = gt.getRectangles().get(i);
                int limit = cur.left;
                cur.left = 0;
                for (int j = 0; j < limit; j++) {
                    cur.left += colsSpace[j];
                }
                limit = cur.top;
                cur.top = 0;
                for (int j = 0; j < limit; j++) {
                    cur.top += rowsSpace[j];
                }
                limit = cur.right + 1;
                cur.right = 0;
                for (int j = 0; j < limit; j++) {
                    cur.right += colsSpace[j];
                }
                limit = cur.bottom + 1;
                cur.bottom = 0;
                for (int j = 0; j < limit; j++) {
                    cur.bottom += rowsSpace[j];
                }
                gt.addRectangleToPhysicalPixelRectangleList(cur);
            }
        }
    }

    /**
     * While there are more items than rectangles, this method repeats
     * the last template to add rectangles for the remaining views.
     */
    private void addMoreRectangleForViews() {
        // Needs at least one template whenever items outnumber rectangles.
        while (mNumberOfItem > mRectangleList.size()) { // add rectangles of the last list
            AODGridTemplate lastTemplate = mLayoutInfo.get(mLayoutInfo.size() - 1);
            final List<Rect> lastRectList = lastTemplate.getPhysicalPixelRectangleList();
            for (int viewIndex = 0; viewIndex < lastRectList.size(); viewIndex++) {
                Rect viewRect = new Rect(lastRectList.get(viewIndex));
                if (mCanScrollVertically) {
                    viewRect.top += mCurrentHeight + mLayout.get().getPaddingTop();
                    viewRect.bottom += mCurrentHeight + mLayout.get().getPaddingTop();
                } else {
                    viewRect.left += mCurrentWidth + mLayout.get().getPaddingLeft();
                    viewRect.right += mCurrentWidth + mLayout.get().getPaddingLeft();
                }
                mRectangleList.add(viewRect);
            }
            if (mCanScrollVertically) {
                mCurrentHeight += lastTemplate.getTemplateHeight();
            } else {
                mCurrentWidth += lastTemplate.getTemplateWidth();
            }
        }
    }

}
