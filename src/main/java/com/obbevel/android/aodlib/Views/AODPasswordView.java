/*
 * Single-line input view whose constructor turns the inherited text input into masked password
 * entry.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

public class AODPasswordView extends AODInputView {
    public AODPasswordView(Context sourceContext) {
        super(sourceContext);
        setInputType(InputType.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        setLines(1);
    }
}
