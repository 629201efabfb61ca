/*
 * Wraps one billing Purchase with purchased and consumed flags for the Unity side, or, through the
 * SKU-only constructor, stands for a failed purchase with no Purchase behind it. Each getter
 * forwards to the wrapped Purchase when there is one and otherwise returns a fixed default: empty
 * strings, zero time, state -1, or the failed SKU and synthesized order id. The flags are plain
 * fields that UnityInAppBilling sets when a purchase is seen or consumed.
 */
package com.prinenor.unityiab;

import com.android.vending.billing.util.Purchase;

public class UnityInAppPurchase
{
	protected Purchase m_purchase    = null;
	/**
	 * Set only by the SKU-only constructor; stays null when a Purchase is wrapped.
	 */
	protected String   m_strFailedSku = null;
	protected String   m_strFailedOrderId = null;
	protected boolean  m_bPurchased  = false;	
	protected boolean  m_bConsumed   = false;
	
	// The boolean tells if the purchase has been made
	public UnityInAppPurchase(Purchase purchase, boolean bPurchased) 
	{ 
		m_purchase = purchase; 
		m_bPurchased = bPurchased;
		m_bConsumed = false;
	}
	
	public UnityInAppPurchase(Purchase purchase, boolean bPurchased, boolean bConsumed) 
	{ 
		m_purchase = purchase; 
		m_bPurchased = bPurchased;
		m_bConsumed = bConsumed;
	}

	public UnityInAppPurchase(String strSku)
	{
		m_purchase = null;
		m_bPurchased = false;
		m_bConsumed = false;

		m_strFailedSku = strSku;
		// For SKU "coins" at 12345 ms the order id is "FAILED-coins-12345", so failures differ by
		// millisecond and can share the order-id-keyed payment table.
		m_strFailedOrderId = "FAILED-" + strSku + "-" + System.currentTimeMillis();
	}
	
	public boolean getPurchased()
	{
		return m_bPurchased;
	}
	
	public void setPurchased(boolean b)
	{
		m_bPurchased = b;
	}

	public boolean getConsumed()
	{
		return m_bConsumed;
	}
	
	public void setConsumed(boolean b)
	{
		m_bConsumed = b;
	}
	
	public Purchase getBasePurchase()
	{
		return m_purchase;
	}

	public String getItemType()
	{
		return (m_purchase != null) ? m_purchase.getItemType() : "";
	}

	public String getOrderId()
	{
		return (m_purchase != null) ? m_purchase.getOrderId() : m_strFailedOrderId;
	}
	
	public String getPackageName()
	{
		return (m_purchase != null) ? m_purchase.getPackageName() : "";
	}

	public String getSku()
	{
		return (m_purchase != null) ? m_purchase.getSku() : m_strFailedSku;
	}
	
	public long getPurchaseTime()
	{
		return (m_purchase != null) ? m_purchase.getPurchaseTime() : 0;
	}

	public int getPurchaseState()
	{
		// -1 is returned only for placeholders, which have no store state.
		return (m_purchase != null) ? m_purchase.getPurchaseState() : -1;
	}

	public String getDeveloperPayload()
	{
		return (m_purchase != null) ? m_purchase.getDeveloperPayload() : "";
	}
	
	public String getToken()
	{
		return (m_purchase != null) ? m_purchase.getToken() : "";
	}
	
	public String getOriginalJson()
	{
		return (m_purchase != null) ? m_purchase.getOriginalJson() : "";
	}
	
	public String getSignature() 
	{ 
		return (m_purchase != null) ? m_purchase.getSignature() : ""; 
	}
}
