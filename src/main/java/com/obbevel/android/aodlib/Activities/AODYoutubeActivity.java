/*
 * Plays a video by adding an AODYoutubeVideoPlayerFragment, built from the JSON in the "data"
 * extra, to a full-screen centered FrameLayout. If that JSON fails to parse, the error is logged
 * and onCreate returns before any content view is set.
 */
package com.obbevel.android.aodlib.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.obbevel.android.aodlib.Fragments.AODYoutubeVideoPlayerFragment;
import com.obbevel.android.aodlib.Global.AODViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AODYoutubeActivity extends AODActivity
{
    private static final String LOG_TAG = AODYoutubeActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent receivedIntent = getIntent();
        JSONObject data;
        try
        {
            data = new JSONObject(receivedIntent.getStringExtra("data"));
        }
        catch(JSONException e)
        {
            Log.e(LOG_TAG, "data not found!", e);
            return;
        }

        FrameLayout layout = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        layout.setLayoutParams(params);
        // The generated id lets the fragment transaction name this layout as its container.
        layout.setId(AODViewUtil.generateViewId());

        AODYoutubeVideoPlayerFragment rootFrag = AODYoutubeVideoPlayerFragment.newInstance(data);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(layout.getId(), rootFrag);
        // commit only schedules the transaction, so it runs after setContentView below has
        // attached the container.
        ft.commit();

        setContentView(layout);
    }
}
