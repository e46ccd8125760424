/*
 * Shows the aod_login layout. On back press it sets the model service's pending action info to
 * null before the normal back handling runs, so the login screen closes with no pending action
 * recorded.
 */
package com.obbevel.android.aodlib.Activities;

import android.app.Activity;
import android.os.Bundle;

import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.R;

public class AODLoginActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.aod_login);
    }

    @Override
    public void onBackPressed()
    {
        AODModelService.getInstance(this).setPotentialPendingActionInfo(null);
        super.onBackPressed();
    }
}
