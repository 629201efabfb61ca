// Stand-in for Google Play billing's helper, which can't be had here. The store sells the products
// of catalogue.json beside this class; a player owns nothing until a purchase screen's result hands
// the helper a paid purchase, and only a test's own call does that. Every result reaches its
// listener later on the main looper.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper
{
	public static final String ACTION_PURCHASE          = "com.android.vending.billing.PURCHASE";
	public static final String EXTRA_SKU                = "sku";
	public static final String EXTRA_DEVELOPER_PAYLOAD  = "developerPayload";
	public static final String RESPONSE_INAPP_PURCHASE_DATA  = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE      = "INAPP_DATA_SIGNATURE";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	protected Handler m_mainHandler = new Handler(Looper.getMainLooper());
	protected Map<String, SkuDetails> m_catalogue = new HashMap<String, SkuDetails>();
	// Owned purchases keyed by purchase token.
	protected Map<String, Purchase> m_owned = new LinkedHashMap<String, Purchase>();
	protected volatile boolean m_bAsyncInProgress = false;
	protected boolean m_bDebugLog = false;
	protected String m_strDebugTag = "IabHelper";

	protected int m_nPurchaseRequestCode;
	protected OnIabPurchaseFinishedListener m_purchaseListener = null;

	/**
	 * This stub ignores the context and the key and loads its products from catalogue.json,
	 * throwing IllegalStateException if that fails. Google Play billing's helper instead keeps the
	 * key to check purchase signatures.
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
		try (InputStream in = IabHelper.class.getResourceAsStream("catalogue.json"))
		{
			JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (int i = 0; i < products.length(); i++)
			{
				SkuDetails details = new SkuDetails(products.getJSONObject(i).toString());
				m_catalogue.put(details.getSku(), details);
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot read the store's catalogue", e);
		}
	}

	public void enableDebugLogging(boolean enable, String tag)
	{
		m_bDebugLog = enable;
		m_strDebugTag = tag;
	}

	protected void logDebug(String msg)
	{
		if (m_bDebugLog) Log.d(m_strDebugTag, msg);
	}

	/**
	 * In this stub setup always succeeds without binding to any store service, unlike Google Play
	 * billing's helper, which can report that billing is unavailable.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("setup");
		m_mainHandler.post(new Runnable()
		{
			public void run()
			{
				listener.onIabSetupFinished(new IabResult(0, "Ready"));
			}
		});
	}

	public boolean isAsyncTaskInProgress()
	{
		return m_bAsyncInProgress;
	}

	protected synchronized void startAsync(String operation)
	{
		if (m_bAsyncInProgress) throw new IllegalStateException(operation + " refused: another request is still running");
		m_bAsyncInProgress = true;
		logDebug(operation);
	}

	// Runs the listener's call on the main looper, then ends the async operation.
	protected void finishAsync(final Runnable callListener)
	{
		m_mainHandler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					callListener.run();
				}
				finally
				{
					m_bAsyncInProgress = false;
				}
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		startAsync("inventory query");
		finishAsync(new Runnable()
		{
			public void run()
			{
				Inventory inv = new Inventory();
				inv.m_purchases.addAll(m_owned.values());
				if (querySkuDetails && (moreSkus != null))
				{
					for (String sku : moreSkus)
					{
						SkuDetails details = m_catalogue.get(sku);
						if (details != null) inv.m_skuDetails.put(sku, details);
					}
				}
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory read"), inv);
			}
		});
	}

	// Opens the store's purchase screen; its result comes back through handleActivityResult.
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		logDebug("purchase screen for " + sku);
		m_nPurchaseRequestCode = requestCode;
		m_purchaseListener = listener;
		Intent intent = new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku).putExtra(EXTRA_DEVELOPER_PAYLOAD, extraData);
		act.startActivityForResult(intent, requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ((m_purchaseListener == null) || (requestCode != m_nPurchaseRequestCode)) return false;
		final OnIabPurchaseFinishedListener listener = m_purchaseListener;
		m_purchaseListener = null;

		// Anything but a paid result is the player leaving the screen unpaid.
		IabResult result = new IabResult(1, "Not paid");
		Purchase purchase = null;
		String json = (data == null) ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		// This stub checks no signature and accepts any, unlike Google Play billing's helper,
		// which verifies the purchase data against the public key before it treats the purchase as
		// paid.
		if ((resultCode == Activity.RESULT_OK) && (json != null))
		{
			try
			{
				purchase = new Purchase("inapp", json, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
				m_owned.put(purchase.getToken(), purchase);
				result = new IabResult(0, "Paid");
			}
			catch (Exception e)
			{
				result = new IabResult(6, "Unreadable purchase data");
			}
		}

		final IabResult finalResult = result;
		final Purchase finalPurchase = purchase;
		m_mainHandler.post(new Runnable()
		{
			public void run()
			{
				listener.onIabPurchaseFinished(finalResult, finalPurchase);
			}
		});
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		startAsync("consume");
		finishAsync(new Runnable()
		{
			public void run()
			{
				boolean bOwned = (m_owned.remove(purchase.getToken()) != null);
				listener.onConsumeFinished(purchase, bOwned ? new IabResult(0, "Consumed " + purchase.getSku()) : new IabResult(8, "Not owned: " + purchase.getSku()));
			}
		});
	}
}
