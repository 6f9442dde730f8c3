package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/****************************************************************************** 
   EOSOverlayBrowser encompasses a native Android Webview and all of the
   widgets related to that Webview.
******************************************************************************/
final public class EOSOverlayBrowser implements EOSOverlayWebViewClientDelegate
{
	/**
	 * Every log line carries this id, and every EOSOverlay callback gets its instance and browser
	 * ids.
	 */
	public final EOSOverlayId OverlayId;

	/** The web view is the Android object responsible for navigation and rendering */
	private EOSOverlayWebView WebView;

	/** WebViewBackground is responsible for tracking the background of the WebView */
	private EOSOverlayBackground WebViewBackground;

	/** The LoadingBar is a widget that indicates the Webview is loading, similar to a progress bar. */
	private EOSOverlayLoadingBar LoadingBar;

	/** The close button closes the overlay. */
	private EOSOverlayClosedButton CloseButton;

	/** Queued JS that waits for the first URL navigation. */
	private final ArrayList<EOSOverlayQueuedEvaluateJavascript> DeferredEvaluateJSSource = new ArrayList<>();

	/** Flag that tracks if the WebView is ready to have Javascript evaluated */
	private boolean bReadyToEvaluateJavascript;

	/** Internal state associated with this overlay instance or browser id */
	private final AtomicReference<EOSOverlayWebviewDisplaySettings> DisplaySettings = new AtomicReference<>(new EOSOverlayWebviewDisplaySettings());

	/** True if we should show the loading bar */
	private boolean ShouldHaveLoadingBar = false;

	/** Construct a new EOSOverlayBrowser, initial state is the WebView is invisible and not rendering */
	public EOSOverlayBrowser(final Activity InActivity, final EOSOverlayId InOverlayId, final String InJavascript)
	{
		EOSLog.OverlayInternal.VeryVerbose(InOverlayId + " EOSOverlayBrowser() (Data), JavaScript: " + EOSLog.Redact(InJavascript));
		OverlayId = InOverlayId;
		// The initial script is queued as RequestId 0 with no result wanted. It runs before any
		// later queued script, once the first page starts.
		DeferredEvaluateJSSource.add(new EOSOverlayQueuedEvaluateJavascript(0, false, InJavascript));

		ViewGroup MainView = (ViewGroup) InActivity.findViewById(android.R.id.content).getRootView();
 
		WebViewBackground = new EOSOverlayBackground(InActivity, MainView);

		// Remote debugging of the web contents stays disabled
		WebView.setWebContentsDebuggingEnabled(false);
 
		// Create a WebView object that takes up all the available space
		WebView = new EOSOverlayWebView(InActivity, InOverlayId);

		// Add the overlay bridge object to the main page of the WebView
		WebView.addJavascriptInterface(new EOSOverlayJavascriptInterface(InOverlayId), "eosBridgeJs");

		// WebSettings.setJavaScriptEnabled sets whether the WebView should enable support for JavaScript
		WebView.getSettings().setJavaScriptEnabled(true);
		WebView.setWebChromeClient(new EOSOverlayWebChromeClient(InOverlayId));
		WebView.setWebViewClient(new EOSOverlayWebViewClient(InOverlayId, this));
		WebView.setBackgroundColor(Color.TRANSPARENT);
		WebView.getSettings().setDomStorageEnabled(true);
		WebView.setOutlineProvider(null);
		// The web view stays hidden and takes no touches until SetDisplaySettings makes it
		// visible.
		SetVisibility(WebView, false);
		MainView.addView(WebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		WebView.invalidate();

		LoadingBar = new EOSOverlayLoadingBar(InActivity, MainView);
		// Keeps the loading bar drawn above the web view added just before it.
		LoadingBar.bringToFront();

		CloseButton = new EOSOverlayClosedButton(InActivity, MainView);
		// The close button view fills the root view. Touches outside the cross square return false
		// and are not consumed here.
		CloseButton.setOnTouchListener((View v, MotionEvent event) ->
		{
			if ((CloseButton != null) && CloseButton.shouldClose(event.getX(), event.getY()))
			{
				EndWebview(false);
				return true;
			}
			return false;
		});	
	}

	/* Toggle visibility of the view and enable or disable touch events based on given visibility. */
	/* The view is made visible when bVisible is true, otherwise it will be made invisible */
	public void SetVisibility(View InView, final boolean bVisible)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetVisibility:" + bVisible);
		if (bVisible)
		{
			InView.setVisibility (View.VISIBLE);
			InView.setClickable(true);
			InView.setFocusable(true);
			InView.setEnabled(true);
			InView.setFocusableInTouchMode(true);
		}
		else
		{
			InView.setVisibility (View.INVISIBLE);
			InView.setClickable(false);
			InView.setFocusable(false);
			InView.setEnabled(false);
			InView.setFocusableInTouchMode(false);
		}
	}

	private int GetNavigationBarHeight(Context InContext, int InOrientation)
	{
		Resources ContextResources = InContext.getResources();
		String Resource = (InOrientation == Configuration.ORIENTATION_PORTRAIT) ? "navigation_bar_height" : "navigation_bar_height_landscape";
		int ResourceId = ContextResources.getIdentifier(Resource, "dimen", "android");
		// Returns 0 when the platform has no such dimension resource.
		return (ResourceId > 0) ? ContextResources.getDimensionPixelSize(ResourceId) : 0;
	}

	public void LoadURL(final String URL, final String[] Cookies, final EOSOverlayWebviewDisplaySettings InDisplaySettings)
	{
		EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.LoadURL");
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.LoadURL (Data), URL: " + EOSLog.Redact(URL) + ", Cookies: " + EOSLog.Redact(Arrays.toString(Cookies)));
		// The page loads only after the cookie store is cleared and every cookie for the URL is
		// set. Any failure reports OnLoadURL false and nothing loads.
		EOSCookies.RemoveAllCookies((success) ->
		{
			if (!success)
			{
				EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, RemoveAllCookies failed");
				EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
			}
			else
			{
				// An empty Cookies array goes straight to the success branch.
				EOSCookies.SetCookies(URL, Arrays.asList(Cookies), (success2) ->
				{
					if (!success2)
					{
						EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, SetCookies failed");
						EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
					}
					else
					{
						// Make sure the WebView wasn't removed in the meantime
						if (WebView == null)
						{
							EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, WebView no longer exists");
							EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
						}
						else
						{
							// Display settings are applied before navigation starts.
							SetDisplaySettings(InDisplaySettings);
							ShouldHaveLoadingBar = InDisplaySettings.bIsVisible;
							EOSLog.OverlayInternal.Log(OverlayId + " EOSOverlayBrowser.LoadURL, OnLoadURL");
							// Success here means the load was issued, not that the page loaded.
							EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, true);
							WebView.loadUrl(URL);
							if ((LoadingBar != null) && ShouldHaveLoadingBar)
							{
								LoadingBar.showLoadingBar();
							}
							if ((CloseButton != null) && GetDisplaySettings().bHasCloseButton)
							{
								CloseButton.showCloseButton();
							}
							if ((WebViewBackground != null) && GetDisplaySettings().bHasDarkenedBackground)
							{
								WebViewBackground.showBackground();
							}
						}
					}
				});
			}
		});
	}

	/**
	 * All four widgets are created together and cleared together. A non-null WebView therefore
	 * means the others exist too. A second call returns false, so the status change is reported
	 * only once.
	 */
	public boolean EndWebview(boolean bCrashed)
	{
		if (WebView == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EndWebview, WebView already removed");
			return false;
		}
		LoadingBar.destroy();
		LoadingBar = null;
		CloseButton.destroy();
		CloseButton = null;
		WebViewBackground.destroy();
		WebViewBackground = null;
		WebView.destroy();
		WebView = null;
		EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.EndWebview, bCrashed:" + bCrashed);
		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, bCrashed ? EOSOverlay.BrowserStatus.CRASHED : EOSOverlay.BrowserStatus.CLOSED);
		return true;
	}

	public boolean EvaluateJS(final long RequestId, final boolean bWantsResult, final String Javascript)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS, RequestId: " + RequestId + ", bWantsResult: " + bWantsResult + ", bReadyToEvaluateJavascript: " + bReadyToEvaluateJavascript + ", Javascript: " + EOSLog.Redact(Javascript));
		if (WebView == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EvaluateJS, No Browser, RequestId: " + RequestId + ", bWantsResult: " + bWantsResult);
			return false;
		}
		// Before the first page starts, the script is queued and true is returned. A wanted result
		// is reported later, after onPageStarted replays the queue.
		if (!bReadyToEvaluateJavascript)
		{
			DeferredEvaluateJSSource.add(new EOSOverlayQueuedEvaluateJavascript(RequestId, bWantsResult, Javascript));
			return true;
		}
		WebView.evaluateJavascript(Javascript, (String EvalOutput) -> 
		{
			EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS (Completed), RequestId: " + RequestId + ", bWantsResult: " + bWantsResult + ", EvalOutput: " + EOSLog.Redact(EvalOutput));
			if (bWantsResult)
			{
				EOSOverlay.OnEvaluateJavascriptResult(OverlayId.InstanceId, OverlayId.BrowserId, RequestId, EvalOutput);
			}
		});
		return true;
	}

	public boolean InvokeJavascriptCallback(final String ArgumentsString, final long CallbackId, final boolean IsSuccess)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, CallbackId: " + CallbackId + ", IsSuccess: " + IsSuccess + ", ArgumentsString: " + EOSLog.Redact(ArgumentsString));
		if (WebView == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback (No WebView), CallbackId: " + CallbackId);
			return false;
		}
		try 
		{
			JSONObject ScriptJSON = new JSONObject();
			ScriptJSON.put("callbackId", CallbackId);
			ScriptJSON.put("isSuccess", IsSuccess);
			// Example: {"callbackId":7,"isSuccess":true} loses its last "}". With ArgumentsString
			// [1] it becomes resolveBridgePromise(
			// {"callbackId":7,"isSuccess":true,"arguments":[1]}). ArgumentsString is inserted
			// verbatim, so it must already be a JSON value. deleteCharAt reads the length after
			// the JSON is appended.
			StringBuilder Script = new StringBuilder();
			// The closing brace of the JSON is dropped so the arguments can be added to the same object
			Script
				.append("window.__eos_detail__.resolveBridgePromise(")
				.append(" ").append(ScriptJSON)
				.deleteCharAt(Script.length() - 1)
				.append(",\"arguments\":").append(ArgumentsString).append("}")
				.append(")");
			// RequestId -1 with no result wanted, so nothing is reported back.
			return EvaluateJS(-1, false, Script.toString());
		}
		catch (JSONException e)
		{
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, JSONObject error: " + EOSLog.Redact(e.toString()));
			e.printStackTrace();
		}
		return false;
	}

	public void SetDisplaySettings(final EOSOverlayWebviewDisplaySettings InDisplaySettings)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetDisplaySettings: " + InDisplaySettings);
		// The new settings are readable at once from any thread through GetDisplaySettings. The
		// view changes are posted to the UI thread and not awaited.
		DisplaySettings.set(InDisplaySettings);
		final FutureTask<Boolean> uiThreadTask = new FutureTask<Boolean>(() ->
		{
			if (WebView == null)
			{
				EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.SetDisplaySettings (No WebView)");
				return false;
			}
			SetVisibility(WebView, InDisplaySettings.bIsVisible);
			if (InDisplaySettings.bIsVisible)
			{
				WebView.bringToFront();
				CloseButton.bringToFront();
			}
			ViewCompat.setElevation(WebView, InDisplaySettings.ZIndex);
			// The extra 0.1 keeps the close button above the web view when both share the same
			// ZIndex.
			ViewCompat.setElevation(CloseButton, InDisplaySettings.ZIndex + 0.1f);
			return WebView.SetDisplaySettings(InDisplaySettings);
		});
		EOSSDK.GetActivity().runOnUiThread(uiThreadTask);
	}

	public EOSOverlayWebviewDisplaySettings GetDisplaySettings()
	{
		return DisplaySettings.get();
	}

	@Override
	public void onPageStarted()
	{
		// The flag is set before the replay, so EvaluateJS runs each script instead of adding it
		// to the list being iterated. This happens only on the first page start. If the WebView is
		// already gone, the queued scripts are dropped.
		if (!bReadyToEvaluateJavascript)
		{
			bReadyToEvaluateJavascript = true;
			for (EOSOverlayQueuedEvaluateJavascript Javascript : DeferredEvaluateJSSource)
			{
				// Now that we have the first URL we can evaluate the JS that came in during creation of the browser
				EvaluateJS(Javascript.RequestId, Javascript.bWantsResult, Javascript.Source);
			}
			DeferredEvaluateJSSource.clear();
		}
	}

	@Override
	public void onPageFinished()
	{
		// Null after EndWebview.
		if (LoadingBar != null)
		{
			LoadingBar.hideLoadingBar();
		}
	}

	@Override
	public void onRenderProcessGone()
	{
		EndWebview(true);
	}
}
