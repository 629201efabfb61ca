// Stand-in for Google Play billing's inventory: the owned purchases and the details of the asked
// products that the store sells.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
	protected Map<String, SkuDetails> m_skuDetails = new HashMap<String, SkuDetails>();
	protected List<Purchase>          m_purchases  = new ArrayList<Purchase>();

	public SkuDetails getSkuDetails(String sku)
	{
		return m_skuDetails.get(sku);
	}

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(m_purchases);
	}
}
