/*
 * Tests the plug-in end to end under Robolectric, against the billing helper and Unity player in
 * this build. Each test calls UnityInAppBilling's static methods as C# would, waits for the
 * matching UnitySendMessage, then reads the getters. setUp puts in a new plug-in instance and
 * clears the recorded messages before it starts an activity, so tests start from the same state.
 * notified and closePurchaseScreen run the main looper, because the helper posts every result
 * there. buy chains the two into one purchase, and the example class reuses these helpers.
 */
package com.prinenor.unityiab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.SkuDetails;
import com.prinenor.myperfectman.Manifest;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

// Drives the plug-in as the game does: Android starts the activity, C# calls the static methods and
// reads the getters on each notification.
@RunWith(RobolectricTestRunner.class)
public class UnityInAppBillingTest
{
	/**
	 * resultOfAnotherRequestIsNotClaimed relies on REQUEST_CODE + 1 being a code the helper does
	 * not take.
	 */
	protected static final int REQUEST_CODE = 10001;

	protected Activity m_activity;

	@Before public void setUp()
	{
		// Both resets come before buildActivity, so the new activity and this test's calls see a
		// new plug-in instance and no messages left from an earlier test.
		UnityInAppBilling.m_instance = new UnityInAppBilling();
		UnityPlayer.m_messages.clear();
		m_activity = Robolectric.buildActivity(UnityInAppBillingActivity.class).setup().get();
	}

	// Runs the main looper until the game object gets the notification, for five seconds at most.
	protected static boolean notified(String method) throws InterruptedException
	{
		// The exact match, with its trailing slash, only accepts a message sent with empty text,
		// as in "<object>/<method>/".
		String message = UnityInAppBilling.UNITY_RECEIVER_GAMEOBJECT_NAME + "/" + method + "/";
		// The loop's update step sleeps 10 ms between rounds. idle() runs every task posted so far
		// to the main looper.
		for(long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10))
		{
			shadowOf(Looper.getMainLooper()).idle();
			// remove takes away one matching message, so each send satisfies only one wait. A
			// second wait for the same method needs a second send.
			if(UnityPlayer.m_messages.remove(message)) return true;
		}
		return false;
	}

	// Closes the store's purchase screen opened on the activity, paid when an order id is given.
	protected static void closePurchaseScreen(Activity activity, String strOrderId) throws Exception
	{
		ShadowActivity shadow = shadowOf(activity);
		// Waits up to five seconds for the purchase activity to be started. If none starts,
		// getNextStartedActivityForResult gives null and the next line throws
		// NullPointerException.
		for(long end = System.currentTimeMillis() + 5000; (shadow.peekNextStartedActivityForResult() == null) && (System.currentTimeMillis() < end); Thread.sleep(10))
		{
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Unlike peek, this takes the intent off the queue, so a later call waits for a new
		// screen.
		Intent screen = shadow.getNextStartedActivityForResult().intent;
		Intent data = null;
		if(strOrderId != null)
		{
			// Echoes the SKU and developer payload that the screen was opened with. The token is
			// "token-" plus the order id, so order-1 gives token-order-1, which the helper uses as
			// the key of the owned purchase.
			JSONObject json = new JSONObject().put("orderId", strOrderId).put("packageName", "com.prinenor.myperfectman")
				.put("productId", screen.getStringExtra(IabHelper.EXTRA_SKU)).put("purchaseTime", 1234L).put("purchaseState", 0)
				.put("developerPayload", screen.getStringExtra(IabHelper.EXTRA_DEVELOPER_PAYLOAD)).put("purchaseToken", "token-" + strOrderId);
			data = new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, json.toString()).putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "sig");
		}
		// receiveResult delivers the result to the activity's onActivityResult with the screen's
		// request code. RESULT_OK with data is a paid purchase, and RESULT_CANCELED with null data
		// is the player leaving unpaid.
		shadow.receiveResult(screen, (strOrderId != null) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
	}

	/**
	 * Fails if the launch is refused, if no notification comes or if the notification reports
	 * anything other than exactly one purchase.
	 */
	protected UnityInAppPurchase buy(Activity activity, String strSku, String strOrderId) throws Exception
	{
		UnityInAppBilling.setPublicKey("key");
		assertTrue(UnityInAppBilling.launchPurchaseFlow(strSku, REQUEST_CODE, "payload"));
		closePurchaseScreen(activity, strOrderId);
		assertTrue(notified(UnityInAppBilling.UNITY_NOTIFY_PAYMENT_TRANSACTIONS));
		UnityInAppPurchase[] purchases = UnityInAppBilling.getPaymentPurchases();
		assertEquals(1, purchases.length);
		return purchases[0];
	}

	/**
	 * "unknown" gets no details, so only two SKUs come back. The later count of 3 needs those two
	 * kept beside remove_ads.
	 */
	@Test public void productDetailsOfSoldSkusAreKeptAcrossCalls() throws Exception
	{
		UnityInAppBilling.setPublicKey("key");
		UnityInAppBilling.requestSkuDetails(new String[] { "gold_100", "gold_500", "unknown" });
		assertTrue(notified(UnityInAppBilling.UNITY_NOTIFY_RECEIVED_PRODUCTS));
		SkuDetails[] details = UnityInAppBilling.getReceivedSkuDetails();
		HashSet<String> skus = new HashSet<String>();
		for(SkuDetails d : details) skus.add(d.getSku());
		assertEquals(new HashSet<String>(Arrays.asList("gold_100", "gold_500")), skus);

		UnityInAppBilling.requestSkuDetails(new String[] { "remove_ads" });
		assertTrue(notified(UnityInAppBilling.UNITY_NOTIFY_RECEIVED_PRODUCTS));
		assertEquals(3, UnityInAppBilling.getReceivedSkuDetails().length);
	}

	/**
	 * Without setPublicKey the details request still notifies, but with no details, and launching
	 * a purchase returns false.
	 */
	@Test public void withoutKeyRequestsAreRefused() throws Exception
	{
		UnityInAppBilling.requestSkuDetails(new String[] { "gold_100" });
		assertTrue(notified(UnityInAppBilling.UNITY_NOTIFY_RECEIVED_PRODUCTS));
		assertEquals(0, UnityInAppBilling.getReceivedSkuDetails().length);
		assertFalse(UnityInAppBilling.launchPurchaseFlow("gold_100", REQUEST_CODE, "payload"));
	}

	/**
	 * Closing unpaid still reports one purchase: a placeholder whose order id starts
	 * FAILED-<sku>-, which is not purchased and has state -1.
	 */
	@Test public void buyGivesPlaceholderWhenUnpaidAndPurchaseWhenPaid() throws Exception
	{
		UnityInAppPurchase failed = buy(m_activity, "gold_100", null);
		assertEquals("gold_100", failed.getSku());
		assertTrue(failed.getOrderId().startsWith("FAILED-gold_100-"));
		assertFalse(failed.getPurchased());
		assertEquals(-1, failed.getPurchaseState());

		UnityInAppPurchase paid = buy(m_activity, "gold_100", "order-1");
		assertTrue(paid.getPurchased());
		assertEquals("order-1", paid.getOrderId());
		assertEquals("token-order-1", paid.getToken());
		assertEquals("payload", paid.getDeveloperPayload());
	}

	/**
	 * The purchase bought here is owned, so getPurchases reports it. Reading the payment purchases
	 * empties them, so the second read gives none.
	 */
	@Test public void ownedPurchasesAreReportedAndEmptyWhenRead() throws Exception
	{
		buy(m_activity, "gold_500", "order-2");
		UnityInAppBilling.getPurchases();
		assertTrue(notified(UnityInAppBilling.UNITY_NOTIFY_PAYMENT_TRANSACTIONS));
		UnityInAppPurchase[] owned = UnityInAppBilling.getPaymentPurchases();
		assertEquals(1, owned.length);
		assertEquals("order-2", owned[0].getOrderId());
		assertTrue(owned[0].getPurchased());
		assertEquals(0, UnityInAppBilling.getPaymentPurchases().length);
	}

	@Test public void consumeKnownOrderOnceAndRefuseUnknownOrder() throws Exception
	{
		buy(m_activity, "gold_100", "order-3");
		assertTrue(UnityInAppBilling.consumePurchase("order-3"));
		assertTrue(notified(UnityInAppBilling.UNITY_NOTIFY_CONSUMED_TRANSACTIONS));
		UnityInAppPurchase[] consumed = UnityInAppBilling.getConsumedPurchases();
		assertEquals(1, consumed.length);
		assertEquals("order-3", consumed[0].getOrderId());
		assertTrue(consumed[0].getConsumed());

		// No longer owned, so a second consume comes back unconsumed.
		assertTrue(UnityInAppBilling.consumePurchase("order-3"));
		assertTrue(notified(UnityInAppBilling.UNITY_NOTIFY_CONSUMED_TRANSACTIONS));
		assertFalse(UnityInAppBilling.getConsumedPurchases()[0].getConsumed());

		// An unknown order id is refused at once and nothing is sent, so this wait runs its full
		// five seconds.
		assertFalse(UnityInAppBilling.consumePurchase("unknown"));
		assertFalse(notified(UnityInAppBilling.UNITY_NOTIFY_CONSUMED_TRANSACTIONS));
	}

	/**
	 * buy only returns order-4 if this activity became UnityPlayer.currentActivity and passed its
	 * onActivityResult on to the helper.
	 */
	@Test public void appsFlyerActivityPassesResultsToTheBillingHelper() throws Exception
	{
		Activity activity = Robolectric.buildActivity(UnityInAppBillingWithAppsFlyerActivity.class).setup().get();
		assertEquals(activity, UnityPlayer.currentActivity);
		assertEquals("order-4", buy(activity, "gold_500", "order-4").getOrderId());
	}

	@Test public void resultOfAnotherRequestIsNotClaimed() throws Exception
	{
		UnityInAppBilling.setPublicKey("key");
		assertTrue(UnityInAppBilling.launchPurchaseFlow("gold_100", REQUEST_CODE, "payload"));
		// With no result delivered, nothing is notified. This wait takes the full five seconds.
		assertFalse(notified(UnityInAppBilling.UNITY_NOTIFY_PAYMENT_TRANSACTIONS));
		// The helper ignores a result for another request code, so the purchase stays open and
		// nothing is sent.
		shadowOf(m_activity).callOnActivityResult(REQUEST_CODE + 1, Activity.RESULT_CANCELED, null);
		assertFalse(notified(UnityInAppBilling.UNITY_NOTIFY_PAYMENT_TRANSACTIONS));
		shadowOf(m_activity).callOnActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertTrue(notified(UnityInAppBilling.UNITY_NOTIFY_PAYMENT_TRANSACTIONS));
	}

	/**
	 * Both calls are made before setup has finished, and the helper throws on a second async
	 * request while one is running. Both notifications must still arrive.
	 */
	@Test public void overlappingRequestsBeforeSetupEachNotify() throws Exception
	{
		UnityInAppBilling.setPublicKey("key");
		UnityInAppBilling.requestSkuDetails(new String[] { "gold_100" });
		UnityInAppBilling.getPurchases();
		assertTrue(notified(UnityInAppBilling.UNITY_NOTIFY_RECEIVED_PRODUCTS));
		assertTrue(notified(UnityInAppBilling.UNITY_NOTIFY_PAYMENT_TRANSACTIONS));
	}

	/**
	 * The manifest is read relative to the working directory, so the tests must run from the
	 * project root. Exactly one <permission> element is allowed, and its name must equal
	 * Manifest.permission.C2D_MESSAGE.
	 */
	@Test public void manifestDeclaresThePermissionTheCodeNames() throws Exception
	{
		NodeList permissions = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("permission");
		assertEquals(1, permissions.getLength());
		assertEquals(Manifest.permission.C2D_MESSAGE, ((Element)permissions.item(0)).getAttribute("android:name"));
	}
}
