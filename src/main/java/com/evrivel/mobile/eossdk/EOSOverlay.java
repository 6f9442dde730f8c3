/*
 * Holds the one shared widget manager through which every browser is driven, and declares the
 * native reports for load results, status changes, script results and page calls, each keyed by
 * instance and browser id.
 */
package com.evrivel.mobile.eossdk;

/**
 * The overlay's entry points: the native SDK drives the browsers through WidgetManager and hears
 * back through the native reports below.
 */
public final class EOSOverlay
{
	public enum BrowserStatus
	{
		BEGIN_LOAD,
		END_LOAD,
		LOAD_ERROR,
		CLOSED,
		CRASHED
	}

	/**
	 * Static, so every caller drives the same set of browsers.
	 */
	public static final EOSOverlayWidgetManager WidgetManager = new EOSOverlayWidgetManager();

	public static native void OnLoadURL(long InstanceId, long BrowserId, boolean bSuccess);
	public static native void OnBrowserStatusChange(long InstanceId, long BrowserId, BrowserStatus Status);
	public static native void OnEvaluateJavascriptResult(long InstanceId, long BrowserId, long RequestId, String Result);
	public static native void OnExecuteJavascriptFunction(long InstanceId, long BrowserId, String JSONString);
}
