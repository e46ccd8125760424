/*
 * A clickable layout that passes its clicks upward as a bubble action carrying its message, and
 * mirrors touch presses into its AOD view state. While the button is SELECTED, presses leave that
 * state alone.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.view.View;

import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.kiwi_android_components.KiwiViewIdResolver;

public class AODButtonView extends AODConstraintLayout
{
    private static final String LOG_TAG = AODButtonView.class.getSimpleName();
    private String mMessage;


    public AODButtonView(Context context, KiwiViewIdResolver viewIdResolver)
    {
        super(context, viewIdResolver);
        // The view passes itself as both view arguments. The message stays null until setMessage
        // is called.
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                performBubbleAction(AODButtonView.this, AODButtonView.this, mMessage);
            }
        });
    }

    public void setMessage(String message)
    {
        mMessage = message;
    }

    @Override
    public void setPressed(boolean pressed)
    {
        // SELECTED is sticky and is not changed by pressing. In any other state, a press sets
        // HIGHLIGHTED and a release sets DEFAULT. The super call always runs, so the platform
        // pressed state updates in every case.
        if (getAODViewState().getButtonState() != AODViewState.ButtonState.SELECTED)
        {
            if (pressed)
            {
                getAODViewState().setButtonState(this, AODViewState.ButtonState.HIGHLIGHTED);
            }
            else
            {
                getAODViewState().setButtonState(this, AODViewState.ButtonState.DEFAULT);
            }
        }

        super.setPressed(pressed);
    }
}
