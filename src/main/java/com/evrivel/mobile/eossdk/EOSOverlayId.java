/*
 * Holds an instance id and a browser id as one value; equality and the hash both use the pair, so
 * equal pairs match as map keys, and both text forms print each id as unsigned.
 */
package com.evrivel.mobile.eossdk;

import java.util.Objects;

/* EOSOverlayId is a class used to contain the instance ID and browser ID for a browser */
public final class EOSOverlayId
{
	public final long InstanceId;
	public final long BrowserId;

	public EOSOverlayId(final long InInstanceId, final long InBrowserId)
	{
		InstanceId = InInstanceId;
		BrowserId = InBrowserId;
	}

	public boolean equals(final Object o) 
	{
		if (this == o)
		{
			return true;
		}
		if(o == null || getClass() != o.getClass())
		{
			return false;
		}
		EOSOverlayId that = (EOSOverlayId) o;
		return InstanceId == that.InstanceId && BrowserId == that.BrowserId;
	}

	public int hashCode() 
	{
		return Objects.hash(InstanceId, BrowserId);
	}

	public String toString()
	{
		// Unsigned printing shows a stored -1 as 18446744073709551615, not as a negative number.
		return "[I:" + Long.toUnsignedString(InstanceId) + " B:" + Long.toUnsignedString(BrowserId) + "]";
	}

	public static String UnknownBrowserIdString(final long InstanceId)
	{
		return "[I:" + Long.toUnsignedString(InstanceId) + " B:?]";
	}
}
