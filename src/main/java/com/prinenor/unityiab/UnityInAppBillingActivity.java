/*
 * Unity player activity that gives the billing helper the first chance at every activity result
 * and passes on to the superclass only the results the helper returns false for, so a purchase
 * flow started by UnityInAppBilling can finish. onCreate only logs before the usual start-up.
 */
package com.prinenor.unityiab;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

// Unity activity that forwards activity results to the in-app billing helper.
public class UnityInAppBillingActivity extends UnityPlayerActivity 
{
    protected static final String TAG = "UnityInAppBillingActivity";

	
    @Override protected void onCreate(Bundle savedInstanceState) 
    {
    	Log.i(TAG, "UnityInAppBillingActivity.onCreate()");
        super.onCreate(savedInstanceState);
    }
    
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	Log.i(TAG, "UnityInAppBillingActivity.onActivityResult()");
        if(!UnityInAppBilling.handleActivityResult(requestCode, resultCode, data))
        {
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
