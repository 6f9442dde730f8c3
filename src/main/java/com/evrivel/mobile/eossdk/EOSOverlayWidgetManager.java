/*
 * Keeps the live overlay browsers and the routing for their JavaScript callbacks. LoadURL,
 * EndWebview, EvaluateJS and InvokeJavascriptCallback post their work to the activity's UI thread,
 * where browsers are created, closed and driven. SetDisplaySettings and GetDisplaySettings act on
 * the calling thread. OnExecuteJavascriptFunction records a page's call under its callback id
 * before forwarding it to EOSOverlay, and the matching InvokeJavascriptCallback consumes that
 * record to find the browser to answer. Both maps are concurrent, so these threads can use them at
 * the same time.
 */
package com.evrivel.mobile.eossdk;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

final public class EOSOverlayWidgetManager {
	// Key: Overlay Id
	// Value: Browser object
	private final ConcurrentHashMap<EOSOverlayId, EOSOverlayBrowser> Browsers = new ConcurrentHashMap<>();

	// For Execute JS Callback
	private final AtomicLong NextJavascriptCallbackId = new AtomicLong();
	/**
	 * Pending JavaScript callbacks, mapping each callback id to the overlay that raised it; an
	 * entry is removed when its callback is answered.
	 */
	private final ConcurrentHashMap<Long, EOSOverlayId> CallbackBrowsers = new ConcurrentHashMap<>();

	// True if successfully added
	// False if already present
	public boolean StoreOverlayIdForCallback(final EOSOverlayId OverlayId, final long CallbackId) {
		return CallbackBrowsers.putIfAbsent(CallbackId, OverlayId) == null;
	}

	public EOSOverlayId RetrieveOverlayIdForCallback(final long CallbackId) {
		// Removing on lookup makes each callback one-shot: a second retrieval for the same id
		// returns null.
		return CallbackBrowsers.remove(CallbackId);
	}

	public EOSOverlayBrowser FindBrowser(final EOSOverlayId OverlayId) {
		return Browsers.get(OverlayId);
	}

	// True if successfully added
	// False if already present
	public boolean RegisterBrowser(final EOSOverlayBrowser Browser, final EOSOverlayId OverlayId) {
		return Browsers.putIfAbsent(OverlayId, Browser) == null;
	}

	// True if successfully removed
	// False if no old key exists
	public boolean UnregisterBrowser(final EOSOverlayBrowser Browser) {
		// Removes by the browser's OverlayId, so whatever browser is registered under that id is
		// dropped, even if it is a different instance.
		return Browsers.remove(Browser.OverlayId) != null;
	}

	// Returns a new id on each call
	public long GetNextJavascriptCallbackId() {
		// The counter starts at 0, so the first call returns 0 and the next 1; AtomicLong keeps
		// concurrent callers from getting the same value.
		return NextJavascriptCallbackId.getAndIncrement();
	}

	public void OnExecuteJavascriptFunction(final EOSOverlayId OverlayId, final long CallbackId, final String JSONString) {
		// An already pending callback id is rejected: the error is logged with a stack trace, the
		// call is not forwarded, and the earlier entry stays.
		if (!StoreOverlayIdForCallback(OverlayId, CallbackId)) {
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayWidgetManager.OnExecuteJavascriptFunction, StoreOverlayIdForCallback failed, CallbackId: " + CallbackId + ", " +
					"\n" + Log.getStackTraceString(new Exception()));
			return;
		}
		EOSOverlay.OnExecuteJavascriptFunction(OverlayId.InstanceId, OverlayId.BrowserId, JSONString);
	}

	public void LoadURL(final EOSOverlayId OverlayId, final String URL, final String[] Cookies, final String Javascript, EOSOverlayWebviewDisplaySettings DisplaySettings) {
		if (DisplaySettings == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.LoadURL: no DisplaySettings, creating default ones instead");
		}
		// Null settings are replaced by defaults here, on the calling thread, before the UI task
		// captures the final value.
		final EOSOverlayWebviewDisplaySettings FinalDisplaySettings = DisplaySettings != null ? DisplaySettings : new EOSOverlayWebviewDisplaySettings();

		final FutureTask<Void> uiThreadTask = new FutureTask<>(() -> {
			final EOSOverlayBrowser NewBrowser = NewBrowser(OverlayId, URL, Javascript);
			NewBrowser.LoadURL(URL, Cookies, FinalDisplaySettings);
			return null;
		});
		// The task's result is never awaited. runOnUiThread runs the task at once when already on
		// the UI thread and queues it otherwise, and LoadURL returns without waiting.
		EOSSDK.GetActivity().runOnUiThread(uiThreadTask);
	}

	private EOSOverlayBrowser NewBrowser(EOSOverlayId OverlayId, String URL, String Javascript) {
		// Close any existing browser with the same id
		EOSOverlayBrowser ExistingBrowser = FindBrowser(OverlayId);
		if (ExistingBrowser != null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.NewBrowser, "
					+ "Received LoadURL request with browser already open."
					+ " Closing existing browser, URL: " + EOSLog.Redact(URL));
			// The old browser is closed and unregistered first, so RegisterBrowser below finds the
			// id free.
			ExistingBrowser.EndWebview(false);
			UnregisterBrowser(ExistingBrowser);
		}

		final EOSOverlayBrowser NewBrowser = new EOSOverlayBrowser(EOSSDK.GetActivity(), OverlayId, Javascript);
		final boolean created = RegisterBrowser(NewBrowser, OverlayId);
		// A failed registration is only logged; the browser is still returned and LoadURL still
		// loads in it.
		if (!created) {
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayWidgetManager.NewBrowser, Failed to create new Browser");
		}
		return NewBrowser;
	}

	public void EndWebview(final EOSOverlayId OverlayId, final long TabId) {
		final FutureTask<Void> uiThreadTask = new FutureTask<>(() -> {
			final EOSOverlayBrowser Browser = FindBrowser(OverlayId);
			if (Browser == null) {
				EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.EndWebview, No such browser can be found");
				return null;
			}

			Browser.EndWebview(false);
			UnregisterBrowser(Browser);
			return null;
		});
		EOSSDK.GetActivity().runOnUiThread(uiThreadTask);
	}

	public boolean SetDisplaySettings(final EOSOverlayId OverlayId, EOSOverlayWebviewDisplaySettings DisplaySettings) {
		if (DisplaySettings == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.SetDisplaySettings: no DisplaySettings, creating default ones instead");
			DisplaySettings = new EOSOverlayWebviewDisplaySettings();
		}
		// Unlike the posted methods, this lookup and update run on the calling thread.
		final EOSOverlayBrowser Browser = FindBrowser(OverlayId);
		if (Browser == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.SetDisplaySettings, No such browser can be found");
			return false;
		}

		Browser.SetDisplaySettings(DisplaySettings);
		return true;
	}

	public EOSOverlayWebviewDisplaySettings GetDisplaySettings(final EOSOverlayId OverlayId) {
		final EOSOverlayBrowser Browser = FindBrowser(OverlayId);
		if (Browser == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.GetDisplaySettings, No such browser can be found");
			return null;
		}

		return Browser.GetDisplaySettings();
	}

	public void EvaluateJS(final EOSOverlayId OverlayId, final long RequestId, final String Javascript) {
		final FutureTask<Boolean> uiThreadTask = new FutureTask<>(() -> {
			// The lookup happens inside the task, so a browser ended by an EndWebview task queued
			// earlier is already gone.
			final EOSOverlayBrowser Browser = FindBrowser(OverlayId);
			if (Browser == null) {
				EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.EvaluateJS, Eval JS Failed because no such browser can be found, RequestId: " + RequestId);
				return false;
			}

			return Browser.EvaluateJS(RequestId, true, Javascript);
		});
		EOSSDK.GetActivity().runOnUiThread(uiThreadTask);
	}

	public void InvokeJavascriptCallback(final String ArgumentsString, final long InstanceId, final long CallbackId, final boolean IsSuccess) {
		final FutureTask<Boolean> uiThreadTask = new FutureTask<>(() -> {
			// The entry is removed before the InstanceId check, so a mismatched call also consumes
			// it, and a retry with the right InstanceId then finds nothing.
			final EOSOverlayId OverlayId = RetrieveOverlayIdForCallback(CallbackId);
			if (OverlayId == null) {
				EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(InstanceId) + "EOSOverlayWidgetManager.InvokeJavascriptCallback, No such callback can be found, CallbackId: " + CallbackId);
				return false;
			}
			if (OverlayId.InstanceId != InstanceId) {
				EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(InstanceId) + "EOSOverlayWidgetManager.InvokeJavascriptCallback, Mismatch between stored InstanceId and calling InstanceId, Stored OverlayId: " + OverlayId + ", CallbackId: " + CallbackId);
				return false;
			}

			final EOSOverlayBrowser Browser = FindBrowser(OverlayId);
			if (Browser == null) {
				EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.InvokeJavascriptCallback, No such browser can be found");
				return false;
			}

			return Browser.InvokeJavascriptCallback(ArgumentsString, CallbackId, IsSuccess);
		});
		EOSSDK.GetActivity().runOnUiThread(uiThreadTask);
	}
}
