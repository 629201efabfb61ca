// Stand-in for Google Play billing's purchase, parsed from the store's purchase JSON.
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	protected String m_strItemType;
	protected String m_strOrderId;
	protected String m_strPackageName;
	protected String m_strSku;
	protected long   m_lPurchaseTime;
	protected int    m_nPurchaseState;
	protected String m_strDeveloperPayload;
	protected String m_strToken;
	protected String m_strOriginalJson;
	protected String m_strSignature;

	public Purchase(String itemType, String json, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		m_strItemType = itemType;
		m_strOrderId = o.optString("orderId");
		m_strPackageName = o.optString("packageName");
		// Here getString throws JSONException when productId or purchaseToken is missing, unlike
		// Google Play billing's Purchase, which reads them with optString and gives empty strings.
		m_strSku = o.getString("productId");
		m_lPurchaseTime = o.optLong("purchaseTime");
		m_nPurchaseState = o.optInt("purchaseState");
		m_strDeveloperPayload = o.optString("developerPayload");
		m_strToken = o.getString("purchaseToken");
		m_strOriginalJson = json;
		m_strSignature = signature;
	}

	public String getItemType() { return m_strItemType; }
	public String getOrderId() { return m_strOrderId; }
	public String getPackageName() { return m_strPackageName; }
	public String getSku() { return m_strSku; }
	public long getPurchaseTime() { return m_lPurchaseTime; }
	public int getPurchaseState() { return m_nPurchaseState; }
	public String getDeveloperPayload() { return m_strDeveloperPayload; }
	public String getToken() { return m_strToken; }
	public String getOriginalJson() { return m_strOriginalJson; }
	public String getSignature() { return m_strSignature; }
}
