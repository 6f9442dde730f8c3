/*
 * Three callbacks: a page's start, its finish, and a lost render process.
 */
package com.evrivel.mobile.eossdk;

/** Told by EOSOverlayWebViewClient of the page's life in the WebView. */
public interface EOSOverlayWebViewClientDelegate
{
	void onPageStarted();
	void onPageFinished();
	void onRenderProcessGone();
}
