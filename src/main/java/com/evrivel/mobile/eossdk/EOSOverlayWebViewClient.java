/*
 * Turns WebView page-load events for one overlay into status updates. Each event is logged with
 * the OverlayId, with URLs and error text passed through EOSLog.Redact. Load events are reported
 * to EOSOverlay.OnBrowserStatusChange as BEGIN_LOAD, END_LOAD or LOAD_ERROR. Page start, page
 * finish and renderer loss also go to the Delegate. Navigation always stays inside the WebView,
 * SSL errors cancel the request, and a lost render process is reported as handled.
 */
package com.evrivel.mobile.eossdk;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class EOSOverlayWebViewClient extends WebViewClient {
	public final EOSOverlayId OverlayId;
	private final EOSOverlayWebViewClientDelegate Delegate;

	public EOSOverlayWebViewClient(final EOSOverlayId OverlayId, final EOSOverlayWebViewClientDelegate Delegate) {
		this.OverlayId = OverlayId;
		this.Delegate = Delegate;
	}

	/**
	 * False lets the WebView load the URL itself.
	 */
	@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		return false;
	}

	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		EOSLog.OverlayInternal.Log(this.OverlayId + " EOSOverlayWebViewClient.onPageStarted, URL: " + EOSLog.Redact(url));
		super.onPageStarted(view, url, favicon);
		// The Delegate is told before BEGIN_LOAD is sent; on finish the order is reversed.
		Delegate.onPageStarted();
		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.BEGIN_LOAD);
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		EOSLog.OverlayInternal.Log(this.OverlayId + " EOSOverlayWebViewClient.onPageFinished, URL: " + EOSLog.Redact(url));
		super.onPageFinished(view, url);
		// A finish callback arriving while getProgress is below 100 is only logged: it sends no
		// END_LOAD and does not notify the Delegate.
		if (view.getProgress() >= 100) {
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.END_LOAD);
			Delegate.onPageFinished();
		}
	}

	@Override
	public void onLoadResource(final WebView view, final String url) {
		EOSLog.OverlayInternal.VeryVerbose(this.OverlayId + " EOSOverlayWebViewClient.onLoadResource, URL: " + EOSLog.Redact(url));
		super.onLoadResource(view, url);
	}

	// Only main frame failures are reported as load errors
	@Override
	public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
		EOSLog.Overlay.Warning(this.OverlayId + " EOSOverlayWebViewClient.onReceivedError"
				+ ", IsMainFrame: " + request.isForMainFrame()
				+ ", Request URL: " + EOSLog.Redact(request.getUrl().toString())
				+ ", Error Code: " + EOSLog.RedactInt(error.getErrorCode())
				+ ", Error: " + EOSLog.Redact(error.getDescription().toString()));
		super.onReceivedError(view, request, error);
		if (request.isForMainFrame()) {
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.LOAD_ERROR);
		}
	}

	@Override
	public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse) {
		EOSLog.Overlay.Error(this.OverlayId + " EOSOverlayWebViewClient.onReceivedHttpError"
				+ ", IsMainFrame: " + request.isForMainFrame()
				+ ", Request URL: " + EOSLog.Redact(request.getUrl().toString())
				+ ", Error Status Code: " + EOSLog.RedactInt(errorResponse.getStatusCode())
				+ ", Error: " + EOSLog.Redact(errorResponse.getReasonPhrase()));
		super.onReceivedHttpError(view, request, errorResponse);
		// As in onReceivedError, a failing subresource is only logged, while an error status such
		// as 404 on the page itself sends LOAD_ERROR; this case logs at Error rather than Warning.
		if (request.isForMainFrame()) {
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.LOAD_ERROR);
		}
	}

	@Override
	public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
		// The handler is cancelled rather than proceeded, so the connection is dropped; no
		// OnBrowserStatusChange is sent from here.
		EOSLog.Overlay.Error(this.OverlayId + " EOSOverlayWebViewClient.onReceivedSslError"
				+ ", URL: " + EOSLog.Redact(error.getUrl())
				+ ", Primary Error: " + EOSLog.RedactInt(error.getPrimaryError())
				+ ", Error: " + EOSLog.Redact(error.toString()));
		// cancel connection
		handler.cancel();
	}

	@Override
	public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
		// A didCrash of false is logged as OOM, the other case WebView reports for a lost
		// renderer.
		EOSLog.Overlay.Error(this.OverlayId + " EOSOverlayWebViewClient.onRenderProcessGone"
				+ ", Browser termination unexpected. Sending crashed status, Detail: " + EOSLog.Redact(detail.toString())
				+ ", " + (detail.didCrash() ? "Unexpected crash" : "OOM"));
		super.onRenderProcessGone(view, detail);
		Delegate.onRenderProcessGone();
		// Returning true tells the WebView the loss was handled, so the app process is not killed;
		// the dead WebView must not be used again.
		return true;
	}
}
