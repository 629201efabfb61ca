// Stand-in for Google Play billing's result of a request: response 0 is success.
package com.android.vending.billing.util;

public class IabResult
{
	protected int    m_nResponse;
	protected String m_strMessage;

	public IabResult(int response, String message)
	{
		m_nResponse = response;
		m_strMessage = message;
	}

	public boolean isSuccess()
	{
		return m_nResponse == 0;
	}

	public String getMessage()
	{
		return m_strMessage;
	}

	@Override public String toString()
	{
		return "IabResult: " + m_strMessage + " (response " + m_nResponse + ")";
	}
}
