/*
 * Builds a list of styled text runs from a JSON array in which each text string may be followed by
 * a style object. Each string becomes one element, and when the next entry is an object its
 * "font", "foregroundColor" and "backgroundColor" keys set that element's style. The object is
 * then consumed, so the next read starts at the following string. For example ["Hi",
 * {"font":"Arial 12"}, "there"] yields two elements: "Hi" in Arial at size 12, and "there" with no
 * style.
 */
package com.obbevel.android.aodlib.Helpers;

import android.util.Log;

import com.obbevel.android.aodlib.Global.AODStyleEngine;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AODAttributedText extends ArrayList<AODAttributedText.AttributedTextElement>{
    private static final String LOG_TAG = AODAttributedText.class.getSimpleName();

    public static class AttributedTextElement{
        private String text = null;
        private String textFontType = null;
        /**
         * Size and both colors keep these sentinel values when no style object, or no matching
         * key, supplies them.
         */
        private float textFontSize = (float)-1.0;
        private int foregroundColor = Integer.MAX_VALUE;
        private int backgroundColor = Integer.MAX_VALUE;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getTextFontType() {
            return textFontType;
        }

        public void setTextFontType(String textFontType) {
            this.textFontType = textFontType;
        }

        public float getTextFontSize() {
            return textFontSize;
        }

        public void setTextFontSize(float textFontSize) {
            this.textFontSize = textFontSize;
        }

        public int getForegroundColor() {
            return foregroundColor;
        }

        public void setForegroundColor(int foregroundColor) {
            this.foregroundColor = foregroundColor;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }
    }

    public AODAttributedText (JSONArray rawText) {
        int index = 0;
        // index advances inside the body, by one for a bare string and by two for a string
        // followed by a style object.
        while (index < rawText.length()) {
            AttributedTextElement cur = new AttributedTextElement();
            try {
                String textContent = rawText.getString(index);
                cur.setText(textContent);

                // Advance past the text first; a style object is read only if one exists and the
                // next entry is an object. Otherwise that entry is left for the next pass as a new
                // text.
                if (++index < rawText.length() && rawText.optJSONObject(index) != null) {
                    JSONObject textStyles = rawText.getJSONObject(index);

                    if (textStyles.has("font")) {
                        // The font must split on runs of spaces into exactly two parts, type then
                        // size: "Arial 12" gives type "Arial" and size 12.0, but "Times New Roman
                        // 12" gives four parts and is ignored.
                        String[] font = textStyles.getString("font").split("[ ]+");
                        if (font.length == 2) {
                            String type = font[0];
                            try {
                                // Type and size are set together, so a size that is not a number
                                // leaves both unset.
                                float size = Float.parseFloat(font[1]);
                                cur.setTextFontType(type);
                                cur.setTextFontSize(size);
                            } catch (NumberFormatException e) {
                                Log.e(LOG_TAG, "Font size is not a number: " + font[1], e);
                            }
                        }
                    }

                    if (textStyles.has("foregroundColor")) {
                        String colorStr = textStyles.getString("foregroundColor");
                        cur.setForegroundColor(AODStyleEngine.getColor(colorStr).getColorCode());
                    }

                    if (textStyles.has("backgroundColor")) {
                        String colorStr = textStyles.getString("backgroundColor");
                        cur.setBackgroundColor(AODStyleEngine.getColor(colorStr).getColorCode());
                    }

                    // Skip the consumed style object so the next pass reads the next text.
                    index++;
                }
            }catch (JSONException e) {
                // An element with malformed JSON is dropped rather than added half-filled; the log
                // shows the whole array.
                cur = null;
                Log.e(LOG_TAG, "AttributedText is not set correctly, please double check your Json content: " + rawText.toString(), e);
            }

            if (cur != null) {
                this.add(cur);
            }
        }
    }
}
