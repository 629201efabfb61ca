/*
 * Does the same forwarding as the plain Unity billing activity but extends the AppsFlyer override
 * activity instead. Activity results go first to UnityInAppBilling.handleActivityResult and reach
 * the superclass only when that call returns false; onCreate only logs and calls the superclass.
 */
package com.prinenor.unityiab;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerOverrideActivity;

// AppsFlyer activity that forwards activity results to the in-app billing helper.
public class UnityInAppBillingWithAppsFlyerActivity extends AppsFlyerOverrideActivity
{
    protected static final String TAG = "UnityInAppBillingWithAppsFlyerActivity";

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "UnityInAppBillingWithAppsFlyerActivity.onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG, "UnityInAppBillingWithAppsFlyerActivity.onActivityResult()");

        if(!UnityInAppBilling.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
