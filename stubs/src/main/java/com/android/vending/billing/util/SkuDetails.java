// Stand-in for Google Play billing's product details, parsed from the store's JSON.
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
	protected String m_strJson;
	protected String m_strSku;
	protected String m_strPrice;
	protected String m_strTitle;
	protected String m_strDescription;

	public SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		m_strJson = json;
		// Throws when productId is missing, unlike the library's optString, which gives an empty
		// string.
		m_strSku = o.getString("productId");
		m_strPrice = o.optString("price");
		m_strTitle = o.optString("title");
		m_strDescription = o.optString("description");
	}

	public String getSku()
	{
		return m_strSku;
	}

	public String getPrice()
	{
		return m_strPrice;
	}

	public String getTitle()
	{
		return m_strTitle;
	}

	public String getDescription()
	{
		return m_strDescription;
	}

	@Override public String toString()
	{
		return "SkuDetails:" + m_strJson;
	}
}
