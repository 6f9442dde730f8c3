package com.evrivel.mobile.eossdk;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.util.List;

public class EOSCookies
{
	public static void RemoveAllCookies(final ValueCallback<Boolean> Callback)
	{
		// With no cookies stored, the callback runs at once on this thread.
		if (CookieManager.getInstance().hasCookies())
		{
			CookieManager.getInstance().removeAllCookies(Callback);
		}
		else
		{
			Callback.onReceiveValue(true);
		}
	}

	/*
		Set all cookies for the URL from the list of cookies passed in.
		The list of cookies is recursively stepped through
	*/
	public static void SetCookies(final String URL, final List<String> Cookies, final ValueCallback<Boolean> Callback)
	{
		// Sets one cookie at a time and starts the next only after the previous one succeeds. The
		// first failure stops the chain and leaves the rest unset. An empty list reports true
		// straight away.
		if (!Cookies.isEmpty())
		{
			String Cookie = Cookies.get(0);
			CookieManager.getInstance().setCookie(URL, Cookie, (success) ->
			{
				if (success)
				{
					// subList is a view of the same list, so no copy is made per step.
					SetCookies(URL, Cookies.subList(1, Cookies.size()), Callback);
				}
				else
				{
					Callback.onReceiveValue(false);
				}
			});
		}
		else
		{
			Callback.onReceiveValue(true);
		}
	}
}
