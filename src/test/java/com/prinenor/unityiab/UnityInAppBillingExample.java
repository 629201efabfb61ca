/*
 * Runs the plug-in once from the command line and prints each step and what the game would read
 * after it, taking the key, SKUs and the optional purchase and consume from system properties.
 * Each step calls a static UnityInAppBilling method, waits through the test class's notified for
 * that step's message, then reads the matching getter. A message that never comes is printed, not
 * failed, so the run always goes on to the next step.
 */
package com.prinenor.unityiab;

import android.app.Activity;

import com.android.vending.billing.util.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's C# side, with Robolectric playing Android. Started by the README's command:
 * mvn -B -q test -Dtest=UnityInAppBillingExample -Dkey=KEY -Dskus=SKU1,SKU2 [-Dbuy=SKU] [-Dconsume=ORDERID] [-Dactivity=UnityInAppBillingWithAppsFlyerActivity]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityInAppBillingExample
{
	/**
	 * Wraps the test's five-second wait so that a missing notification becomes a printed line
	 * instead of an assertion.
	 */
	protected static boolean notified(String method) throws InterruptedException
	{
		if(UnityInAppBillingTest.notified(method)) return true;
		System.out.println("   " + method + " never came");
		return false;
	}

	protected static void printPurchases(UnityInAppPurchase[] purchases)
	{
		for(UnityInAppPurchase p : purchases)
		{
			System.out.println("   sku " + p.getSku() + ", order id " + p.getOrderId() + ", purchased " + p.getPurchased() + ", consumed " + p.getConsumed()
				+ ", purchase state " + p.getPurchaseState() + ", developer payload " + p.getDeveloperPayload());
		}
	}

	@Test public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		String strActivity = System.getProperty("activity", "UnityInAppBillingActivity");
		System.out.println("1. Android starts " + strActivity);
		// Class.forName gets the simple name from -Dactivity prefixed with this package, so the
		// class must live here and extend Activity. setup() takes it through onCreate, start and
		// resume before any plug-in call is made.
		Activity activity = Robolectric.buildActivity(Class.forName("com.prinenor.unityiab." + strActivity).asSubclass(Activity.class)).setup().get();

		String strKey = System.getProperty("key");
		System.out.println("2. setPublicKey(" + strKey + ")" + ((strKey == null) ? ": no key given, not called" : ""));
		if(strKey != null) UnityInAppBilling.setPublicKey(strKey);

		String strSkus = System.getProperty("skus", "");
		System.out.println("3. requestSkuDetails(" + strSkus + ")");
		// "".split(",") gives one empty string, not an empty array, so an empty -Dskus is turned
		// into new String[0]. -Dskus=gold_100,gold_500 gives two SKUs.
		UnityInAppBilling.requestSkuDetails(strSkus.isEmpty() ? new String[0] : strSkus.split(","));
		if(notified(UnityInAppBilling.UNITY_NOTIFY_RECEIVED_PRODUCTS))
		{
			for(SkuDetails d : UnityInAppBilling.getReceivedSkuDetails())
			{
				System.out.println("   sku " + d.getSku() + ", price " + d.getPrice() + ", title " + d.getTitle() + ", description " + d.getDescription());
			}
		}

		System.out.println("4. getPurchases()");
		UnityInAppBilling.getPurchases();
		if(notified(UnityInAppBilling.UNITY_NOTIFY_PAYMENT_TRANSACTIONS)) printPurchases(UnityInAppBilling.getPaymentPurchases());

		String strBuy = System.getProperty("buy");
		if(strBuy != null)
		{
			// The screen is only opened when this returns true. closePurchaseScreen with a null
			// order id answers RESULT_CANCELED, so the notification that follows carries an unpaid
			// purchase.
			boolean bLaunched = UnityInAppBilling.launchPurchaseFlow(strBuy, UnityInAppBillingTest.REQUEST_CODE, "example");
			System.out.println("5. launchPurchaseFlow(" + strBuy + ") returns " + bLaunched);
			if(bLaunched)
			{
				System.out.println("   the player closes the purchase screen unpaid");
				UnityInAppBillingTest.closePurchaseScreen(activity, null);
				if(notified(UnityInAppBilling.UNITY_NOTIFY_PAYMENT_TRANSACTIONS)) printPurchases(UnityInAppBilling.getPaymentPurchases());
			}
		}

		String strConsume = System.getProperty("consume");
		if(strConsume != null)
		{
			// The argument is an order id, not a SKU. On false no notification is sent, and the &&
			// then skips the five-second wait.
			boolean bConsuming = UnityInAppBilling.consumePurchase(strConsume);
			System.out.println("6. consumePurchase(" + strConsume + ") returns " + bConsuming);
			if(bConsuming && notified(UnityInAppBilling.UNITY_NOTIFY_CONSUMED_TRANSACTIONS)) printPurchases(UnityInAppBilling.getConsumedPurchases());
		}
	}
}
