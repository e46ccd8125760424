/*
 * Builds one grid template from a JSON object with "rows", "columns" and "areas". The rows and
 * columns strings are parsed into track arrays, and each areas string is split on spaces into a
 * grid of cell labels. The cells for each numbered area are collapsed into one Rect that covers
 * them in cell indices. The calculator in AODGridTrackSizeCalculator then turns these into pixel
 * rectangles, sets the template's height and width, and fills the physical pixel list. On a JSON
 * error the error is logged and construction goes on, so any field not yet assigned stays null.
 */
package com.obbevel.android.aodlib.CollectionViewAccessories;

import android.graphics.Rect;
import android.util.Log;

import com.obbevel.android.aodlib.Helpers.AODParsers;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AODGridTemplate {
    private static final String LOG_TAG = AODGridTemplate.class.getSimpleName();
    private AODGridTrackSizeCalculator.AODGridTrack[] mRows;
    private AODGridTrackSizeCalculator.AODGridTrack[] mCols;
    /**
     * Area number to bounds, held first as inclusive row and column indices. createTemplateLists
     * later overwrites these same Rect objects with pixel offsets and looks them up by keys 0 to
     * size minus 1.
     */
    private HashMap<Integer, Rect> mRectangles;
    /**
     * Pixel rectangles relative to this template's own origin, one per area, appended by the
     * calculator.
     */
    private List<Rect> mPhysicalPixelRectangleList;
    private int mTemplateHeight, mTemplateWidth; //Height and width of the entire template in pixels

    public AODGridTemplate(JSONObject template) {
        try {
            mRows = AODParsers.trackParser().parse(template.getString("rows"));
            mCols = AODParsers.trackParser().parse(template.getString("columns"));
            mPhysicalPixelRectangleList = new ArrayList<>();
            // The list must exist before createRects runs, because the calculator later appends to
            // it.
            createRects(jsonMapToStringMap(template.getJSONArray("areas")));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Grid Template parsing Error: " + template.toString(), e);
        }
    }

    public AODGridTrackSizeCalculator.AODGridTrack[] getRows() {
        return mRows;
    }

    public AODGridTrackSizeCalculator.AODGridTrack[] getCols() {
        return mCols;
    }

    public HashMap<Integer, Rect> getRectangles() {
        return mRectangles;
    }

    public void setTemplateHeight(int templateHeight) {
        mTemplateHeight = templateHeight;
    }

    public void setTemplateWidth(int templateWidth) {
        mTemplateWidth = templateWidth;
    }

    public int getTemplateHeight() {
        return mTemplateHeight;
    }

    public int getTemplateWidth() {
        return mTemplateWidth;
    }

    public List<Rect> getPhysicalPixelRectangleList() {
        return mPhysicalPixelRectangleList;
    }

    public void addRectangleToPhysicalPixelRectangleList(Rect rect) {
        mPhysicalPixelRectangleList.add(rect);
    }

    /**
     * Turns the areas array into a rectangular String[rows][cols] table. The column count comes
     * from the first string, so extra tokens in later strings are ignored. An empty array makes
     * getString(0) throw, which returns null and leaves createRects with no areas.
     */
    private String[][] jsonMapToStringMap(JSONArray areas) {
        String[][] stringMap;
        try {
            final int[] sizes = new int[2];
            sizes[0] = areas.length();
            sizes[1] = areas.getString(0).split("[ ]+").length;
            stringMap = (String[][]) Array.newInstance(String.class, sizes);
            for (int i = 0; i < sizes[0]; i++) {
                String[] temp = areas.getString(i).split("[ ]+");
                for (int j = 0; j < sizes[1]; j++) {
                    stringMap[i][j] = temp[j];
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Grid Template parsing Error: " + areas.toString(), e);
            stringMap = null;
        }
        return stringMap;
    }

    /**
     * Scans the cells row by row and grows each area's Rect to cover every cell carrying its
     * number. Cells marked "." belong to no area, and every other label is parsed as an integer.
     * Example: ["0 0 1", "2 2 1"] gives 0 as rows 0–0 and columns 0–1, 1 as rows 0–1 and column 2,
     * and 2 as row 1 and columns 0–1.
     */
    private void createRects(String[][] map) {
        mRectangles = new HashMap<>();
        if (map != null) {
            for (int i = 0; i < map.length; i++) {
                for (int j = 0; j < map[0].length; j++) {
                    if (!map[i][j].equals(".")) {
                        Integer key = Integer.parseInt(map[i][j]);
                        if (mRectangles.containsKey(key)) {
                            Rect r = mRectangles.get(key);
                            // Left never exceeds right and top never exceeds bottom, so one
                            // comparison per bound is enough for each axis.
                            if (i < r.top) {
                                r.top = i;
                            } else if (i > r.bottom) {
                                r.bottom = i;
                            }
                            if (j < r.left) {
                                r.left = j;
                            } else if (j > r.right) {
                                r.right = j;
                            }
                        } else {
                            // The first cell seen for a number starts a one-cell Rect with
                            // inclusive bottom and right equal to top and left.
                            Rect r = new Rect();
                            r.top = i;
                            r.left = j;
                            r.bottom = r.top;
                            r.right = r.left;
                            mRectangles.put(key, r);
                        }
                    }
                }
            }
        }
    }

}
