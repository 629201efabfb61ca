/*
 * Connects Unity's C# side to the Google Play in-app billing helper through static entry points
 * that all delegate to one shared instance. Each request first makes sure an IabHelper exists,
 * built lazily from the key given to setPublicKey. waitIabReadyAndRun then holds the work until
 * asynchronous setup and any running helper task finish, and posts it to the UI thread. Query,
 * purchase and consume callbacks store their results in shared tables and send an empty Unity
 * message to a fixed game object. The matching getter returns the stored results, and the payment
 * and consumed getters empty their store as they read.
 */
package com.prinenor.unityiab;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UnityInAppBilling
{
	protected static final String   TAG                                     = "UnityInAppBilling";
	
	// Unity Messaging constants
	protected static final String   UNITY_RECEIVER_GAMEOBJECT_NAME          = "PrineNor.InAppPurchaseNotifier";
	
	/**
	 * Method names invoked on the receiver game object; every message carries an empty string, so
	 * the data itself must be fetched through the getters.
	 */
	protected static final String   UNITY_NOTIFY_RECEIVED_PRODUCTS          = "NotificationReceivedProducts";
	protected static final String   UNITY_NOTIFY_PAYMENT_TRANSACTIONS       = "NotificationPaymentTransactions";	
	protected static final String   UNITY_NOTIFY_CONSUMED_TRANSACTIONS      = "NotificationConsumedTransactions";
	
	/**
	 * Zero-length arrays passed to toArray only to fix the element type; toArray then allocates a
	 * new array of the right size.
	 */
	protected static final SkuDetails[]     TOARRAY_SKUDETAILS_TYPE       = new SkuDetails[0]; 
	protected static final UnityInAppPurchase[] TOARRAY_PURCHASE_TYPE     = new UnityInAppPurchase[0];
	protected static final String[]         TOARRAY_STRING_TYPE           = new String[0];
	
	/**
	 * Created when the class loads; every static entry point forwards to it, so all callers share
	 * one helper and one set of result tables.
	 */
	protected static UnityInAppBilling      m_instance                      = new UnityInAppBilling();	
	protected static Activity               m_activityUnityPlayer           = null;    

	/**
	 * Stays null until initIabHelper finds both a current Unity activity and a non-empty key; once
	 * set it is never replaced.
	 */
	protected IabHelper             m_iabHelper 			                = null;
	/**
	 * Moves from None to InProgress when the helper is built, then to Ok or Failed in the setup
	 * callback; nothing resets it, so after a Failed setup every later request takes its failure
	 * path.
	 */
	protected IabHelperInitStatus   m_iabHelperInitStatus                   = IabHelperInitStatus.None;

	protected String m_strBase64PublicKey                                   = null;

	protected Inventory m_inventory                                         = null;
	/**
	 * SKU details keyed by SKU and accumulated across requests; a newer result for the same SKU
	 * replaces the older one, and nothing clears the table.
	 */
	protected Hashtable<String, SkuDetails> m_receivedSkuDetails            = new Hashtable<String, SkuDetails>();  
	
	/**
	 * Every purchase seen so far, keyed by order id; consumePurchase can only consume order ids
	 * that reached this table through getPurchases or a successful purchase flow.
	 */
	protected Hashtable<String, UnityInAppPurchase> m_knownPurchases        = new Hashtable<String, UnityInAppPurchase>(); 	
	/**
	 * Results waiting for C#, keyed by order id; emptied when getPurchases starts and each time
	 * getPaymentPurchases reads it.
	 */
	protected Hashtable<String, UnityInAppPurchase> m_paymentPurchases      = new Hashtable<String, UnityInAppPurchase>(); 
	/**
	 * Consume results in the order they were added; consuming the same order twice adds two
	 * entries.
	 */
	protected ArrayList<UnityInAppPurchase> m_consumedPurchases             = new ArrayList<UnityInAppPurchase>();
	
	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////
	// 
	// Public static interface.
	//
	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////
	
	public static void setPublicKey(String strBase64PublicKey)
	{
		m_instance._setPublicKey(strBase64PublicKey);
	}
	
	public static void requestSkuDetails(String[] skus)
	{
		Log.i(TAG, "requestSkuDetails()");
		m_instance._requestSkuDetails(skus);
	}

	public static SkuDetails[] getReceivedSkuDetails()
	{
		return m_instance._getReceivedSkuDetails();
	}
	
	public static void getPurchases()
	{
		m_instance._getPurchases();
	}

	/**
	 * Returns true once the flow is scheduled, not when it succeeds; the outcome arrives later as
	 * a payment purchase, either real or a failed placeholder.
	 */
	public static boolean launchPurchaseFlow(String strSKU, int nRequestCode, String strDeveloperPayload)
	{
		return m_instance._launchPurchaseFlow(strSKU, nRequestCode, strDeveloperPayload);
	}

	public static UnityInAppPurchase[] getPaymentPurchases()
	{
		return m_instance._getPaymentPurchases();
	}

	/**
	 * Returns false, with no notification, when billing is unusable or the order id is unknown.
	 */
	public static boolean consumePurchase(String strOrderId)
	{
		return m_instance._consumePurchase(strOrderId);
	}

	public static UnityInAppPurchase[] getConsumedPurchases()
	{
		return m_instance._getConsumedPurchases();
	}

	protected enum IabHelperInitStatus
	{
		None,
		Ok,
		InProgress,
		Failed
	}
	
	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////
	// 
	// Private Methods.
	//
	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////
	
	// Initializes the Google Play IabHelper instance.
	protected boolean initIabHelper()	
	{
		// Returns true whenever the helper already exists, whatever its status, so callers must
		// check m_iabHelperInitStatus themselves.
		boolean bResult = true;

		// Only the first call that finds an activity and a key builds the helper; when either is
		// missing the field stays null, so a call made after setPublicKey can still succeed.
		if(m_iabHelper == null)
		{
			Activity activity = UnityPlayer.currentActivity;
	        if(activity == null)
	        {
	    		Log.e(TAG, "No Unity activity");
	    		bResult = false;
	        }
	        else
	        {
	        	if((m_strBase64PublicKey == null) || (m_strBase64PublicKey.length() == 0))
	        	{
	        		Log.e(TAG, "Public key not specified. Please call setPublicKey()");
	        		bResult = false;
	        	}
	        	else
	        	{
                    // Set before startSetup so that waitIabReadyAndRun waits for the setup
                    // callback instead of treating the new helper as failed.
                    m_iabHelperInitStatus = IabHelperInitStatus.InProgress;
	        		m_iabHelper = new IabHelper(activity.getApplicationContext(), m_strBase64PublicKey);		
					m_iabHelper.enableDebugLogging(true, TAG);
					
					// Performed in an asynchronous fashion
					m_iabHelper.startSetup
					(
						new IabHelper.OnIabSetupFinishedListener() 
						{
							public void onIabSetupFinished(IabResult result) 
							{
								Log.i(TAG, "IabHelp.startSetup result: " + result);
								// The only place the status leaves InProgress.
								m_iabHelperInitStatus = result.isSuccess() ? IabHelperInitStatus.Ok : IabHelperInitStatus.Failed; 
							}
						}
					);
	        	}
	        }
		}

		return bResult;
	}

	// Sends a message to C# to signal that the requested products
	// have been received.
	protected void notifyReceivedSkuDetails()
	{
		Log.i(TAG, "UnityPlayer.UnitySendMessage(\"" + UNITY_RECEIVER_GAMEOBJECT_NAME + "\", \"" + UNITY_NOTIFY_RECEIVED_PRODUCTS + "\", \"\")");
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER_GAMEOBJECT_NAME, UNITY_NOTIFY_RECEIVED_PRODUCTS, "");
	}

	// Sends a message to C# to signal that the requested purchases
	// have been received.
	protected void notifyPaymentTransactions()
	{
		Log.i(TAG, "UnityPlayer.UnitySendMessage(\"" + UNITY_RECEIVER_GAMEOBJECT_NAME + "\", \"" + UNITY_NOTIFY_PAYMENT_TRANSACTIONS +"\", \"\")");
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER_GAMEOBJECT_NAME, UNITY_NOTIFY_PAYMENT_TRANSACTIONS, "");
	}

	// Sends a message to C# to signal that the requested purchases
	// have been consumed.
	protected void notifyConsumedTransactions()
	{
		Log.i(TAG, "UnityPlayer.UnitySendMessage(\"" + UNITY_RECEIVER_GAMEOBJECT_NAME + "\", \"" + UNITY_NOTIFY_CONSUMED_TRANSACTIONS +"\", \"\")");
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER_GAMEOBJECT_NAME, UNITY_NOTIFY_CONSUMED_TRANSACTIONS, "");
	}
	
	protected void _setPublicKey(String strBase64PublicKey)
	{
		m_strBase64PublicKey = strBase64PublicKey;
	}
	
	/**
	 * Each failure path still sends the received-products notification, including a null skus
	 * array and a missing or failed helper, so C# is not left waiting; a helper still in setup
	 * falls through to waitIabReadyAndRun.
	 */
	protected void _requestSkuDetails(String[] skus)
	{	
		// Initialize the iab helper with the public key
		// if it is not initialized yet
		if(!initIabHelper() ||
		   (m_iabHelperInitStatus == IabHelperInitStatus.None) ||
           (m_iabHelperInitStatus == IabHelperInitStatus.Failed) ||
           (skus == null))
		{
			// Notify that there is no available product
			notifyReceivedSkuDetails();
			return;
		}
		
		// queryInventoryAsync takes a List, so the array is copied entry by entry.
		final ArrayList<String> strListSkus = new ArrayList<String>();

        for(String strSku : skus)
        {
            Log.i(TAG, "sku: " + strSku);
            strListSkus.add(strSku);
        }
		
		// Update all SKU Details
		waitIabReadyAndRun(
            new Runnable()
            {
                public void run()
                {
                    Log.i(TAG, "IabHelper.queryInventoryAsync (requestSkuDetails)");

                    // Passing true asks the helper for details of the listed SKUs as well as owned
                    // purchases; an exception while starting the query still answers C# through
                    // the catch below.
                    try
                    {
                        // Start the actual requesting of the SKU Details
                        m_iabHelper.queryInventoryAsync
                        (
                            true,
                            strListSkus,
                            new IabHelper.QueryInventoryFinishedListener()
                            {
                                @Override
                                public void onQueryInventoryFinished(IabResult result, Inventory inv)
                                {
                                    SkuDetails skdt;
                                    Log.i(TAG, "queryInventoryAsync result (requestSkuDetails): " + result.getMessage());
                                    if(result.isSuccess())
                                    {
                                        // Keep track of all received SkuDetails
                                        for(String strSku : skus)
                                        {
                                            // A SKU the store does not return gives null and is
                                            // skipped, so the stored details can cover fewer SKUs
                                            // than were requested.
                                            skdt = inv.getSkuDetails(strSku);
                                            Log.i(TAG, "received SkuDetails: "+  strSku + " sd: " + skdt);
                                            if(skdt != null)
                                            {
                                                // Locks the same object as _getReceivedSkuDetails,
                                                // so a reader's toArray never interleaves with this
                                                // update.
                                                synchronized(m_receivedSkuDetails)
                                                {
                                                    m_receivedSkuDetails.put(strSku, skdt);
                                                }
                                            }
                                        }
                                    }

                                    // Sent on failure too; C# then reads whatever details earlier
                                    // requests stored.
                                    notifyReceivedSkuDetails();
                                }
                            }
                        );
                    }

                    catch (Exception e)
                    {
                        Log.e(TAG, e.toString());
                        notifyReceivedSkuDetails();
                    }
                }
            },

			new Runnable()
			{
				public void run()
				{
					// May run on the polling thread from waitIabReadyAndRun rather than on the UI
					// thread.
					Log.e(TAG, "Failed to retrieve inventory");
					notifyReceivedSkuDetails();
				}
			}
		);
	}

	/**
	 * Runs onInitSuccess on the UI thread once setup is Ok and the helper is idle, and runs
	 * onInitFailed otherwise. With no activity, or a setup that has already ended Failed, the
	 * failure runs at once on the calling thread. While setup or a helper task is still running, a
	 * new thread polls every 100 ms; a setup that ends after 350 ms is seen after four sleeps,
	 * about 400 ms in. Expects m_iabHelper to be non-null whenever an activity exists, which
	 * callers ensure by calling initIabHelper first.
	 */
	protected void waitIabReadyAndRun(final Runnable onInitSuccess, final Runnable onInitFailed)
	{
		final Activity activity = UnityPlayer.currentActivity;
        if(activity == null)
        {
            Log.e(TAG, "No Unity activity");
            onInitFailed.run();
        }

        else if((m_iabHelperInitStatus == IabHelperInitStatus.InProgress) || m_iabHelper.isAsyncTaskInProgress())
        {
            (
                new Thread()
                {
                    public void run()
                    {
						Log.i(TAG, "waiting completion for previous IabHelper running task...");
                        // Interruptions are ignored and there is no time limit, so the thread
                        // keeps polling until setup ends and the helper is idle.
                        while((m_iabHelperInitStatus == IabHelperInitStatus.InProgress) || m_iabHelper.isAsyncTaskInProgress())
                        {
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                        // Rechecks after waiting; a setup that ended Failed runs the failure on
                        // this background thread.
                        if(m_iabHelperInitStatus == IabHelperInitStatus.Ok)
                        {
                            activity.runOnUiThread(onInitSuccess);
                        }
                        else
                        {
                            onInitFailed.run();
                        }
                    }
                }
            ).start();
        }

        else if(m_iabHelperInitStatus == IabHelperInitStatus.Ok)
		{
			// Posted to the UI thread like the polling path, so success work always starts there.
			activity.runOnUiThread(onInitSuccess);
		}

		else//IabHelper initialization failed
		{
			onInitFailed.run();
		}
	}
	
	/**
	 * Clears pending payment results first, so the answer holds only the purchases the store
	 * reports now; any unread results from an earlier purchase flow are dropped as well.
	 */
	protected void _getPurchases()
	{
		// Clear previous (if any) payment transactions before the query
		synchronized(m_paymentPurchases)
		{
			m_paymentPurchases.clear();
		}
		 
		// Initialize the iab helper with the public key
		// if it is not initialized yet
		if(!initIabHelper() ||
		   (m_iabHelperInitStatus == IabHelperInitStatus.None) ||
           (m_iabHelperInitStatus == IabHelperInitStatus.Failed))
		{
			// Notify that there is no available purchase
			notifyPaymentTransactions();
			return;
		}
		
		waitIabReadyAndRun(
            new Runnable()
            {
                public void run()
                {
                    Log.i(TAG, "IabHelper.queryInventoryAsync (getPurchases)");

                    // Passing false queries owned purchases without SKU details.
                    try
                    {
                        m_iabHelper.queryInventoryAsync
                        (
                            false,
                            new IabHelper.QueryInventoryFinishedListener()
                            {
                                @Override
                                public void onQueryInventoryFinished(IabResult result, Inventory inv)
                                {
                                    Log.i(TAG, "queryInventoryAsync result (getPurchases): " + result.getMessage());
                                    if(result.isSuccess())
                                    {
                                        List<Purchase> purchases = inv.getAllPurchases();
                                        Log.i(TAG, "purchases.size: " + purchases.size());

                                        // Wrap every purchase in a UnityInAppPurchase and add it both to the
                                        // payment results and to the known purchases.
                                        synchronized (m_paymentPurchases)
                                        {
                                            for (Purchase purchase : purchases)
                                            {
                                                // Each owned purchase is marked purchased and the
                                                // same object goes into both tables, so the object a
                                                // later consume marks is the one returned here.
                                                UnityInAppPurchase uiaPurchase = new UnityInAppPurchase(purchase, true);
                                                m_paymentPurchases.put(purchase.getOrderId(), uiaPurchase);
                                                m_knownPurchases.put(purchase.getOrderId(), uiaPurchase);
                                            }
                                        }
                                    }

                                    notifyPaymentTransactions();
                                }
                            }
                        );
                    }

                    catch (Exception e)
                    {
                        Log.e(TAG, e.toString());
                        notifyPaymentTransactions();
                    }
                }
            },

			new Runnable()
			{
				public void run()
				{
					Log.e(TAG, "Failed to retrieve inventory");
					notifyPaymentTransactions();
				}
			}
		);
	}
	
	/**
	 * Returns false only when the helper is missing or failed at call time; otherwise returns
	 * true, and the outcome is added later as a payment purchase: the real purchase on success, or
	 * a placeholder from UnityInAppPurchase(String) on failure, exception or failed setup.
	 */
	protected boolean _launchPurchaseFlow(String strSku, int nRequestCode, String strDeveloperPayload)
	{
		boolean bResult = true;

		// Initialize the iab helper with the public key
		// if it is not initialized yet
		if(!initIabHelper() ||
		   		(m_iabHelperInitStatus == IabHelperInitStatus.None) ||
		   		(m_iabHelperInitStatus == IabHelperInitStatus.Failed))
		{
			bResult = false;
		}
		else
		{
			waitIabReadyAndRun(
              new Runnable()
              {
                  public void run()
                  {
                    	Log.i(TAG, "IabHelper.launchPurchaseFlow");
                    	try
                    	{
                    		// Both activity subclasses forward onActivityResult to
                    		// handleActivityResult so the helper can finish the flow started here.
                    		m_iabHelper.launchPurchaseFlow
                    		(
                    				UnityPlayer.currentActivity,
            							strSku,
            							nRequestCode,
            							new IabHelper.OnIabPurchaseFinishedListener()
            							{
            								public void onIabPurchaseFinished(IabResult result, Purchase purchase)
											{
	                    						Log.i(TAG, "launchPurchaseFlow.result " + result.getMessage());

	                    						if (result.isSuccess())
												{
	                    							UnityInAppPurchase uiaPurchase = new UnityInAppPurchase(purchase, true);
	                    							m_knownPurchases.put(purchase.getOrderId(), uiaPurchase);
	                    							addPaymentPurchase(uiaPurchase);
												}

                    							else // Add a dummy failed purchase
												{
	                    							// The placeholder has no base purchase and is kept
	                    							// out of m_knownPurchases, so it cannot be consumed.
	                    							addPaymentPurchase(new UnityInAppPurchase(strSku));
												}
											}
            							},
            							strDeveloperPayload
            				);
                    	}
                    	catch (Exception e)
                    	{
                    		Log.e(TAG, e.toString());
							addPaymentPurchase(new UnityInAppPurchase(strSku));
                    	}
                  }
              },

              new Runnable()
              {
                  public void run()
                  {
                      Log.e(TAG, "Failed to launch purchase flow");

					  // May run on the polling thread, so the placeholder and its notification can
					  // come from a background thread.
					  addPaymentPurchase(new UnityInAppPurchase(strSku));
                  }
              }
      		);
		}
		
		return bResult;
	}

    // Add a purchase to the list and notify the C# app that it has been added
    protected void addPaymentPurchase(UnityInAppPurchase purchase)
    {
        synchronized(m_paymentPurchases)
        {
            // Keyed by order id; placeholder ids include the current milliseconds, so two failures
            // for the same SKU within one millisecond share a key and the later replaces the
            // earlier.
            m_paymentPurchases.put(purchase.getOrderId(), purchase);
        }

        // Notify that we have completed the purchase flow
        notifyPaymentTransactions();
    }
		
	/**
	 * Called by both activity subclasses; returns false when no helper exists yet or the helper
	 * returns false, so the activity passes the result on to its superclass.
	 */
	protected static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return m_instance._handleActivityResult(requestCode, resultCode, data);
	}
	
	protected boolean _handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean bResult = true;

		if(m_iabHelper == null) bResult = false;
		else
		{
			bResult = m_iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
		
		return bResult;
	}
	
	/**
	 * Unlike the other requests, the false path sends no notification: false means the helper is
	 * unusable or the order id is not in m_knownPurchases. True means the consume was scheduled,
	 * and its result, successful or not, is added to the consumed list.
	 */
	protected boolean _consumePurchase(String strOrderId)
	{
		boolean bResult = false;
		
		// Initialize the iab helper with the public key
		// if it is not initialized yet
		if(initIabHelper() &&
           		(m_iabHelperInitStatus != IabHelperInitStatus.None) &&
           		(m_iabHelperInitStatus != IabHelperInitStatus.Failed))
		{
			// Placeholder ids from failed flows are never in this table, so consuming them returns
			// false.
			final UnityInAppPurchase uiaPurchase = m_knownPurchases.get(strOrderId);		

			if(uiaPurchase != null)
			{
				bResult = true;
				
				waitIabReadyAndRun(
					new Runnable()
					{
						public void run()
						{
							Log.i(TAG, "IabHelper.consumeAsync");
							
	                    	try
	                    	{
	                    		m_iabHelper.consumeAsync
                    			(
                    				uiaPurchase.getBasePurchase(),
                					new IabHelper.OnConsumeFinishedListener()
									{
										public void onConsumeFinished(Purchase purchase, IabResult result)
                    					{
											// Recorded whether or not the store accepted the
											// consume; the consumed flag carries the outcome.
											addConsumePurchase(uiaPurchase, result.isSuccess());
                    					}
                					}
        						);
	                    	}
	                    	catch (Exception e)
	                    	{
	                    		Log.e(TAG, e.toString());
								addConsumePurchase(uiaPurchase, false);
	                    	}
						}
					},

					new Runnable()
					{
						public void run()
						{
							Log.e(TAG, "Failed to launch purchase flow");

							addConsumePurchase(uiaPurchase, false);
						}
					}
      			);
			}
		}
		return bResult;
	}

    // Add a purchase to the list of consumed transactions and notify C#
    protected void addConsumePurchase(UnityInAppPurchase uiaPurchase, boolean bSuccessfulConsume)
	{
		// Sets the flag on the shared object that m_knownPurchases still holds; the entry stays
		// there, so the same order id can be passed to consumePurchase again.
		uiaPurchase.setConsumed(bSuccessfulConsume);	
		synchronized(m_consumedPurchases)
		{
			m_consumedPurchases.add(uiaPurchase);
		}
		
		// Notify that we have consumed the purchase
		notifyConsumedTransactions();
	}

	/**
	 * Returns every detail stored so far, not only those from the last request, and leaves the
	 * table unchanged.
	 */
	protected SkuDetails[] _getReceivedSkuDetails()
	{
		synchronized(m_receivedSkuDetails)
		{
			return m_receivedSkuDetails.values().toArray(TOARRAY_SKUDETAILS_TYPE);
		}	
	}
	
	protected UnityInAppPurchase[] _getPaymentPurchases()
	{
		synchronized(m_paymentPurchases)
		{
			// Reading and clearing under one lock means a result added meanwhile lands either in
			// this array or in the next call's.
			UnityInAppPurchase[] prchResults = m_paymentPurchases.values().toArray(TOARRAY_PURCHASE_TYPE);
			m_paymentPurchases.clear();
			return prchResults;
		}
	}

	protected UnityInAppPurchase[] _getConsumedPurchases()
	{
		synchronized(m_consumedPurchases)
		{
			// Same drain pattern; the array keeps the order in which consume results were added.
			UnityInAppPurchase[] prchResults = m_consumedPurchases.toArray(TOARRAY_PURCHASE_TYPE);
			m_consumedPurchases.clear();
			return prchResults;
		}
	}
}
