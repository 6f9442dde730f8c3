/*
 * Drives the overlay through the shared widget manager against a Robolectric activity and checks
 * both the native reports and what appears on screen. Every test opens browser 2 of instance 1
 * with two cookies and the script "init()". The engine's callbacks are then played by hand through
 * Robolectric's shadow, which loads no page. setUp clears the records and starts the library with
 * a fresh Activity. tearDown ends the browser so the next test starts with none open, and turns
 * redaction back on.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest
{
	private static final String URL = "https://overlay.test/page";
	private static final EOSOverlayId Id = new EOSOverlayId(1, 2);
	/**
	 * The records for id 1, 2 of a successful load and of a close.
	 */
	private static final String Opened = "OnLoadURL(1, 2, true)";
	private static final String Closed = "OnBrowserStatusChange(1, 2, CLOSED)";

	/**
	 * The game Activity's decor view; the overlay's views are expected as its direct children.
	 */
	private ViewGroup Root;

	@Before
	public void setUp()
	{
		NativeSdk.Reset();
		Activity Game = Robolectric.buildActivity(Activity.class).setup().get();
		EOSSDK.Init(Game);
		Root = (ViewGroup) Game.findViewById(android.R.id.content).getRootView();
	}

	@After
	public void tearDown()
	{
		EOSOverlay.WidgetManager.EndWebview(Id, 0);
		EOSLog.bRedact = true;
	}

	private static EOSOverlayWebviewDisplaySettings Settings(final boolean bAll)
	{
		EOSOverlayWebviewDisplaySettings Settings = new EOSOverlayWebviewDisplaySettings();
		Settings.bIsVisible = bAll;
		Settings.bHasCloseButton = bAll;
		Settings.bHasDarkenedBackground = bAll;
		return Settings;
	}

	private void Open(final EOSOverlayWebviewDisplaySettings Settings)
	{
		EOSOverlay.WidgetManager.LoadURL(Id, URL, new String[] {"a=1", "b=2"}, "init()", Settings);
	}

	/**
	 * Returns the first direct child of Root of the given type, or null; nested views are not
	 * searched.
	 */
	private <T extends View> T Find(final Class<T> Type)
	{
		for (int i = 0; i < Root.getChildCount(); i++)
		{
			if (Type.isInstance(Root.getChildAt(i)))
			{
				return Type.cast(Root.getChildAt(i));
			}
		}
		return null;
	}

	private EOSOverlayWebView Web()
	{
		return Find(EOSOverlayWebView.class);
	}

	/**
	 * The WebViewClient set on the current WebView; Web() must not be null here.
	 */
	private WebViewClient Client()
	{
		return shadowOf(Web()).getWebViewClient();
	}

	private void StartPage()
	{
		Client().onPageStarted(Web(), URL, null);
	}

	/**
	 * A GET for the page whose only varying field is whether it is the main frame, which decides
	 * if an error is reported.
	 */
	private static WebResourceRequest Request(final boolean bMainFrame)
	{
		return new WebResourceRequest()
		{
			public Uri getUrl() { return Uri.parse(URL); }
			public boolean isForMainFrame() { return bMainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}

	/**
	 * A single ACTION_DOWN at X, Y in pixels.
	 */
	private static MotionEvent Tap(final float X, final float Y)
	{
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, X, Y, 0);
	}

	@Test
	public void loadUrlSetsCookiesReportsAndShowsTheOverlay()
	{
		// Set before opening, to show that opening clears other sites' cookies too.
		CookieManager.getInstance().setCookie("https://other.test", "old=1");
		Open(Settings(true));

		assertEquals(List.of(Opened), NativeSdk.Reports);
		assertNull(CookieManager.getInstance().getCookie("https://other.test"));
		// Both cookies come back for the page, in order, joined as a cookie header.
		assertEquals("a=1; b=2", CookieManager.getInstance().getCookie(URL));
		assertEquals(URL, shadowOf(Web()).getLastLoadedUrl());
		assertEquals(View.VISIBLE, Web().getVisibility());
		assertEquals(View.VISIBLE, Find(EOSOverlayLoadingBar.class).getVisibility());
		assertEquals(View.VISIBLE, Find(EOSOverlayClosedButton.class).getVisibility());
		assertEquals(View.VISIBLE, Find(EOSOverlayBackground.class).getVisibility());
	}

	@Test
	public void loadUrlAgainEndsTheOpenBrowserAndNullSettingsTakeDefaults()
	{
		Open(Settings(true));
		EOSOverlayWebView First = Web();
		// Opening the same id again ends the first browser, reported as closed, before the new one
		// opens.
		Open(null);

		assertEquals(List.of(Opened, Closed, Opened), NativeSdk.Reports);
		assertTrue(shadowOf(First).wasDestroyCalled());
		assertFalse(Web() == First);
		// Null settings act as all-false defaults: the WebView is INVISIBLE rather than GONE,
		// while the other views are GONE.
		assertEquals(View.INVISIBLE, Web().getVisibility());
		assertEquals(View.GONE, Find(EOSOverlayLoadingBar.class).getVisibility());
		assertEquals(View.GONE, Find(EOSOverlayClosedButton.class).getVisibility());
		assertEquals(View.GONE, Find(EOSOverlayBackground.class).getVisibility());
		assertFalse(EOSOverlay.WidgetManager.GetDisplaySettings(Id).bIsVisible);
	}

	@Test
	public void pageStartRunsQueuedScriptsInOrderAndFinishHidesTheLoadingBar()
	{
		// Turned off so the scripts appear in the EvaluateJS log lines read below.
		EOSLog.bRedact = false;
		Open(Settings(true));
		EOSOverlay.WidgetManager.EvaluateJS(Id, 5, "five()");
		EOSOverlay.WidgetManager.EvaluateJS(Id, 6, "six()");
		// Before the page starts, nothing reaches the engine.
		assertNull(shadowOf(Web()).getLastEvaluatedJavascript());

		NativeSdk.Logs.clear();
		StartPage();
		List<String> Evaluated = new ArrayList<>();
		for (String Line : NativeSdk.Logs)
		{
			if (Line.contains("EvaluateJS, RequestId"))
			{
				// Skips the 12 characters of "Javascript: " after its last occurrence to keep the
				// script source.
				Evaluated.add(Line.substring(Line.lastIndexOf("Javascript: ") + 12));
			}
		}
		// The load's init script runs first, then the queued scripts in the order they were asked
		// for.
		assertEquals(List.of("init()", "five()", "six()"), Evaluated);
		assertEquals("OnBrowserStatusChange(1, 2, BEGIN_LOAD)", NativeSdk.Reports.get(1));

		// Robolectric's WebView is at progress 0: the page is not finished yet
		Client().onPageFinished(Web(), URL);
		assertEquals(2, NativeSdk.Reports.size());
		// An engine at progress 100 lets the finish through: END_LOAD is reported and the loading
		// bar hidden.
		WebView Engine = new WebView(Web().getContext())
		{
			@Override public int getProgress() { return 100; }
		};
		Client().onPageFinished(Engine, URL);
		assertEquals("OnBrowserStatusChange(1, 2, END_LOAD)", NativeSdk.Reports.get(2));
		assertEquals(View.GONE, Find(EOSOverlayLoadingBar.class).getVisibility());
	}

	@Test
	public void mainFrameErrorsReportLoadErrorAndSslErrorsCancel()
	{
		Open(Settings(true));
		WebResourceError Error = new WebResourceError()
		{
			public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			public CharSequence getDescription() { return "host"; }
		};
		WebResourceResponse NotFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null);
		// Failures of subresources are not reported; only main-frame ones are.
		Client().onReceivedError(Web(), Request(false), Error);
		Client().onReceivedHttpError(Web(), Request(false), NotFound);
		assertEquals(List.of(Opened), NativeSdk.Reports);
		Client().onReceivedError(Web(), Request(true), Error);
		Client().onReceivedHttpError(Web(), Request(true), NotFound);
		String LoadError = "OnBrowserStatusChange(1, 2, LOAD_ERROR)";
		assertEquals(List.of(Opened, LoadError, LoadError), NativeSdk.Reports);

		boolean[] Cancelled = {false};
		// The SSL error is cancelled and adds no report.
		Client().onReceivedSslError(Web(), new SslErrorHandler()
		{
			@Override public void cancel() { Cancelled[0] = true; }
		}, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, URL));
		assertTrue(Cancelled[0]);
		assertEquals(3, NativeSdk.Reports.size());
	}

	@Test
	public void lostRenderProcessEndsTheBrowserAsCrashed()
	{
		Open(Settings(true));
		EOSOverlayWebView Lost = Web();
		// Returning true tells the engine that the lost renderer was handled, so the app process
		// is not killed; the browser is then destroyed and dropped.
		assertTrue(Client().onRenderProcessGone(Lost, new RenderProcessGoneDetail()
		{
			public boolean didCrash() { return true; }
			public int rendererPriorityAtExit() { return 0; }
		}));
		assertEquals(List.of(Opened, "OnBrowserStatusChange(1, 2, CRASHED)"), NativeSdk.Reports);
		assertTrue(shadowOf(Lost).wasDestroyCalled());
		assertNull(Web());
	}

	@Test
	public void evaluateJsReportsTheResultOnlyForAKnownBrowser()
	{
		Open(Settings(true));
		StartPage();
		EOSOverlay.WidgetManager.EvaluateJS(Id, 7, "1+1");
		assertEquals("1+1", shadowOf(Web()).getLastEvaluatedJavascript());
		shadowOf(Web()).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
		// Index 2 holds the result for request 7, after the open and the page start.
		assertEquals("OnEvaluateJavascriptResult(1, 2, 7, 2)", NativeSdk.Reports.get(2));

		// Browser 3 does not exist, so nothing is evaluated and the last script is still "1+1".
		EOSOverlay.WidgetManager.EvaluateJS(new EOSOverlayId(1, 3), 8, "2+2");
		assertEquals("1+1", shadowOf(Web()).getLastEvaluatedJavascript());
	}

	@Test
	public void pageCallsReachTheGameOncePerCallbackId()
	{
		Open(Settings(true));
		EOSOverlayJavascriptInterface Bridge = (EOSOverlayJavascriptInterface) shadowOf(Web()).getJavascriptInterface("eosBridgeJs");
		long CallbackId = Bridge.GetNextJavascriptCallbackId();
		assertFalse(CallbackId == Bridge.GetNextJavascriptCallbackId());

		Bridge.OnExecuteJavascriptFunction(CallbackId, "{\"f\":1}");
		// A repeated callback id is dropped; only the first call is reported.
		Bridge.OnExecuteJavascriptFunction(CallbackId, "{\"f\":2}");
		assertEquals(List.of(Opened, "OnExecuteJavascriptFunction(1, 2, {\"f\":1})"), NativeSdk.Reports);
	}

	@Test
	public void gameResolvesThePagePromiseOfTheBrowserThatAsked()
	{
		Open(Settings(true));
		StartPage();
		EOSOverlayJavascriptInterface Bridge = (EOSOverlayJavascriptInterface) shadowOf(Web()).getJavascriptInterface("eosBridgeJs");
		long Mine = Bridge.GetNextJavascriptCallbackId();
		long Other = Bridge.GetNextJavascriptCallbackId();
		Bridge.OnExecuteJavascriptFunction(Mine, "{}");
		Bridge.OnExecuteJavascriptFunction(Other, "{}");

		EOSOverlay.WidgetManager.InvokeJavascriptCallback("[1]", 1, Mine, true);
		// The page's promise is resolved by evaluated script built from the callback id, the
		// success flag and the raw arguments JSON.
		String Expected = "window.__eos_detail__.resolveBridgePromise( {\"callbackId\":" + Mine + ",\"isSuccess\":true,\"arguments\":[1]})";
		assertEquals(Expected, shadowOf(Web()).getLastEvaluatedJavascript());

		// A callback already resolved, or one asked with 9 instead of 1, evaluates nothing, so the
		// last script is unchanged.
		EOSOverlay.WidgetManager.InvokeJavascriptCallback("[2]", 1, Mine, true);
		EOSOverlay.WidgetManager.InvokeJavascriptCallback("[3]", 9, Other, true);
		assertEquals(Expected, shadowOf(Web()).getLastEvaluatedJavascript());
	}

	@Test
	public void displaySettingsShowTheOverlayAndLimitTouchesToTheHitBox()
	{
		// Opened hidden, so the settings applied next are what make it visible.
		Open(Settings(false));
		EOSOverlayWebviewDisplaySettings Settings = Settings(true);
		Settings.ZIndex = 3;
		Settings.bHitBox = true;
		Settings.HitBoxX = 10;
		Settings.HitBoxY = 10;
		Settings.HitBoxWidth = 100;
		Settings.HitBoxHeight = 50;
		assertTrue(EOSOverlay.WidgetManager.SetDisplaySettings(Id, Settings));
		// The manager keeps the given object itself, so later changes to it are seen.
		assertSame(Settings, EOSOverlay.WidgetManager.GetDisplaySettings(Id));

		EOSOverlayClosedButton Close = Find(EOSOverlayClosedButton.class);
		assertEquals(View.VISIBLE, Web().getVisibility());
		// With ZIndex 3 set, the close button must still sit above the WebView in both elevation
		// and child order.
		assertTrue(Close.getElevation() > Web().getElevation());
		assertTrue(Root.indexOfChild(Close) > Root.indexOfChild(Web()));

		// The hit box is in dp, so taps are scaled by density to land inside or outside it.
		float Density = Web().getResources().getDisplayMetrics().density;
		// Plays the web engine: the page takes each touch handed to it
		List<Object> PageTouches = new ArrayList<>();
		Object Page = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewProvider.ViewDelegate.class}, (Self, Method, Args) -> PageTouches.add(Args[0]));
		// Every provider method returns Page. Every Page method records its first argument and
		// returns the true from List.add. So a touch the WebView hands to its engine lands in
		// PageTouches and counts as taken.
		ReflectionHelpers.setField(WebView.class, Web(), "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewProvider.class}, (Self, Method, Args) -> Page));
		// 50, 30 dp lies inside the box from 10, 10 to 110, 60; x of 200 dp lies to its right.
		MotionEvent Inside = Tap(50 * Density, 30 * Density);
		assertTrue(Web().onTouchEvent(Inside));
		// A tap outside the box is refused and never reaches the page.
		assertFalse(Web().onTouchEvent(Tap(200 * Density, 30 * Density)));
		assertEquals(List.of(Inside), PageTouches);

		EOSOverlayId Unknown = new EOSOverlayId(1, 3);
		// Unknown ids change nothing: set gives false and get gives null.
		assertFalse(EOSOverlay.WidgetManager.SetDisplaySettings(Unknown, Settings));
		assertNull(EOSOverlay.WidgetManager.GetDisplaySettings(Unknown));
	}

	@Test
	public void endWebviewTakesTheOverlayOffTheScreen()
	{
		Open(Settings(true));
		EOSOverlayWebView Ended = Web();
		int Before = Root.getChildCount();
		EOSOverlay.WidgetManager.EndWebview(Id, 0);

		assertEquals(List.of(Opened, Closed), NativeSdk.Reports);
		// Four views leave Root: the WebView, loading bar, close button and background.
		assertEquals(Before - 4, Root.getChildCount());
		assertNull(Find(EOSOverlayLoadingBar.class));
		assertNull(Find(EOSOverlayClosedButton.class));
		assertNull(Find(EOSOverlayBackground.class));
		assertTrue(shadowOf(Ended).wasDestroyCalled());
		assertNull(EOSOverlay.WidgetManager.FindBrowser(Id));
	}

	@Test
	public void tapOnTheCrossClosesTheOverlay()
	{
		Open(Settings(true));
		// Runs the main looper's pending work so the close button is laid out and has a width.
		shadowOf(Looper.getMainLooper()).idle();
		EOSOverlayClosedButton Close = Find(EOSOverlayClosedButton.class);
		// A tap near the top-left corner misses the cross and is not consumed.
		assertFalse(Close.dispatchTouchEvent(Tap(10, 10)));
		assertEquals(List.of(Opened), NativeSdk.Reports);

		// The cross sits SafeSpaceWidth in from the right edge and SafeSpaceHeight down from the
		// top.
		assertTrue(Close.dispatchTouchEvent(Tap(Close.getWidth() - Close.SafeSpaceWidth, Close.SafeSpaceHeight)));
		assertEquals(List.of(Opened, Closed), NativeSdk.Reports);
		assertNull(Web());
	}

	@Test
	public void crossTakesLandscapeMarginsWhenTheScreenTurns()
	{
		Open(Settings(true));
		shadowOf(Looper.getMainLooper()).idle();
		EOSOverlayClosedButton Close = Find(EOSOverlayClosedButton.class);
		// Turned with system bars: the new size is wider and shorter, not an exact swap
		Close.layout(0, 0, Close.getHeight() - 40, Close.getWidth() - 24);

		// In landscape the cross lies LargeMargin from the right edge and ShortMargin from the
		// top, both converted from dp to pixels.
		assertTrue(Close.dispatchTouchEvent(Tap(Close.getWidth() - Close.pixelsFromDp(Close.LargeMargin), Close.pixelsFromDp(Close.ShortMargin))));
		assertEquals(List.of(Opened, Closed), NativeSdk.Reports);
	}

	@Test
	public void chromeClientDeniesRequestsOpensNoWindowAndLogsTheConsole()
	{
		Open(Settings(true));
		WebChromeClient Chrome = shadowOf(Web()).getWebChromeClient();
		boolean[] Denied = {false};
		// A camera request is expected to be denied.
		Chrome.onPermissionRequest(new PermissionRequest()
		{
			public Uri getOrigin() { return Uri.parse(URL); }
			public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
			public void grant(String[] Resources) {}
			public void deny() { Denied[0] = true; }
		});
		assertTrue(Denied[0]);
		// Returning false opens no new window for the page.
		assertFalse(Chrome.onCreateWindow(Web(), false, true, Message.obtain()));

		NativeSdk.Logs.clear();
		for (ConsoleMessage.MessageLevel Level : ConsoleMessage.MessageLevel.values())
		{
			// Every console level is consumed, so none is passed on to the engine's own console
			// output.
			assertTrue(Chrome.onConsoleMessage(new ConsoleMessage("m", "page.js", 1, Level)));
		}
		List<String> Levels = new ArrayList<>();
		for (String Line : NativeSdk.Logs)
		{
			// Keeps the "CATEGORY LEVEL" part before the bracketed text.
			Levels.add(Line.substring(0, Line.indexOf(" [")));
		}
		// TIP, LOG, WARNING, ERROR, DEBUG
		assertEquals(List.of("OVERLAY_INTERNAL LOG", "OVERLAY_INTERNAL LOG", "OVERLAY_INTERNAL WARNING", "OVERLAY_INTERNAL ERROR", "OVERLAY_INTERNAL VERBOSE"), Levels);
	}
}
