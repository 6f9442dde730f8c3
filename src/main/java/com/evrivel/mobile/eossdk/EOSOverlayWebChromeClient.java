/*
 * Receives page-level callbacks from one overlay WebView. Progress and JavaScript console output
 * go to the overlay log, tagged with OverlayId. Popup windows, JavaScript dialogs, file choosers,
 * geolocation prompts and camera/microphone requests are each logged as errors and not served.
 * Beyond the id it keeps no state, so each override acts on its own.
 */
package com.evrivel.mobile.eossdk;

import android.net.Uri;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class EOSOverlayWebChromeClient extends WebChromeClient {
	// OverlayId is only used for logging
	public final EOSOverlayId OverlayId;

	public EOSOverlayWebChromeClient(final EOSOverlayId OverlayId) {
		this.OverlayId = OverlayId;
	}

	@Override
	public void onProgressChanged (final WebView view, final int newProgress) {
		// newProgress runs from 0 to 100 and can arrive many times during a single load, so it is
		// logged only at VeryVerbose.
		EOSLog.OverlayInternal.VeryVerbose(this.OverlayId + " EOSWebChromeClient onProgressChanged: " + newProgress + "%");
	}

	@Override
	public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
		// Only the message text goes through Redact; the line number and source id are appended as
		// they are.
		String LogMsg = this.OverlayId + " EOSWebChromeClient, [console] " + EOSLog.Redact(consoleMessage.message()) + " at " + consoleMessage.lineNumber() + ": " + consoleMessage.sourceId();
		// DEBUG maps to Verbose, TIP and LOG to Log, and WARNING and ERROR to their same-named
		// levels; any other level falls to default and is not logged.
		switch (consoleMessage.messageLevel()) {
			case DEBUG:
				EOSLog.OverlayInternal.Verbose(LogMsg);
				break;
			// Treat TIP level as Log
			case TIP:
			case LOG:
				EOSLog.OverlayInternal.Log(LogMsg);
				break;
			case WARNING:
				EOSLog.OverlayInternal.Warning(LogMsg);
				break;
			case ERROR:
				EOSLog.OverlayInternal.Error(LogMsg);
				break;
			default:
				break;
		}

		// True reports the message as handled by this client.
		return true;
	}

	@Override
	public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
		// Returning false means no new window is created, so a page's request to open one gets
		// nothing.
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onCreateWindow");
		// Not available
		return false;
	}

	@Override
	public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onJsAlert");
		// Not available
		return false;
	}

	@Override
	public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onJsConfirm");
		// Not available
		return false;
	}

	@Override
	public boolean onJsPrompt(final WebView view, final String url, final String message, final String defaultValue, final JsPromptResult result) {
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onJsPrompt");
		// Not available
		return false;
	}

	@Override
	public boolean onJsBeforeUnload(final WebView view, final String url, final String message, final JsResult result) {
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onJsBeforeUnload");
		// Not available
		return false;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		// The callback is never invoked, so no geolocation answer is given to the origin from
		// here.
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onGeolocationPermissionsShowPrompt");
		// We don't want to support this
	}

	@Override
	public void onGeolocationPermissionsHidePrompt() {
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onGeolocationPermissionsHidePrompt");
		// We don't want to support this
	}

	@Override
	public void onPermissionRequest(final PermissionRequest request) {
		// deny() answers the request with a refusal for every resource it asked for.
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onPermissionRequest");
		// We don't want to support camera / microphone request
		request.deny();
	}

	@Override
	public void onPermissionRequestCanceled(final PermissionRequest request) {
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onPermissionRequestCanceled");
		// We don't want to support camera / microphone request
	}

	@Override
	public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
		// False says no chooser is shown; filePathCallback is neither kept nor called.
		EOSLog.Overlay.Error(this.OverlayId + " EOSWebChromeClient unexpected onShowFileChooser");
		// Not available
		return false;
	}
}
