package com.evrivel.mobile.eossdk;

import android.webkit.JavascriptInterface;

/** EOSOverlayJavascriptInterface
 * Bridge between the Javascript inside of the overlay page and the native side.
 * Calls from the page are passed on to the EOSOverlay widget manager.
 */
public final class EOSOverlayJavascriptInterface
{

	/**
	 * Every call from the page is forwarded with this id.
	 */
	public final EOSOverlayId OverlayId;

	public EOSOverlayJavascriptInterface(final EOSOverlayId InOverlayId)
	{
		OverlayId = InOverlayId;
	}

	/** Gets the next callback id from the widget manager */
	@JavascriptInterface
	public long GetNextJavascriptCallbackId()
	{
		long JavascriptCallbackId = EOSOverlay.WidgetManager.GetNextJavascriptCallbackId();
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSJSBridge.GetNextJavascriptCallbackId: , JavascriptCallbackId: " + JavascriptCallbackId);
		return JavascriptCallbackId;
	}

	@JavascriptInterface
	public void OnExecuteJavascriptFunction(final long CallbackId, final String JSONString)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayJavascriptInterface.OnExecuteJavascriptFunction: , CallbackId: " + CallbackId + ", JSONString: " + EOSLog.Redact(JSONString));
		// JSONString is passed on unparsed.
		EOSOverlay.WidgetManager.OnExecuteJavascriptFunction(OverlayId, CallbackId, JSONString);
	}

	/** Returns the fixed navigation height used by the page. */
	@JavascriptInterface
	public String GetNavHeight()
	{
		return "48px";
	}
}
