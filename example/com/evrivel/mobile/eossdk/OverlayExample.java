/*
 * Runs one overlay session under Robolectric as a single test. The browser is opened through the
 * shared widget manager. No page really loads, so the WebView's page start and the script result
 * are played by hand through its shadow. The page then calls the game through the bridge object,
 * and the browser is ended. The reports collect in NativeSdk.Reports in call order.
 */
package com.evrivel.mobile.eossdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The overlay example: a game starts the library, the native SDK opens an overlay, evaluates a
 * script and closes it, and each report that reached the native SDK's stand-in is printed.
 * Run it with the README's example command; it is not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayExample
{
	@Test
	public void run()
	{
		// The game: its Activity hosts the overlay
		Activity Game = Robolectric.buildActivity(Activity.class).setup().get();
		EOSSDK.Init(Game);

		// The native SDK opens a visible overlay with a close button
		EOSOverlayId Id = new EOSOverlayId(1, 1);
		EOSOverlayWebviewDisplaySettings Settings = new EOSOverlayWebviewDisplaySettings();
		Settings.bIsVisible = true;
		Settings.bHasCloseButton = true;
		EOSOverlay.WidgetManager.LoadURL(Id, "https://overlay.example/", new String[] {"session=1"}, "window.ready = true", Settings);

		// Robolectric's WebView loads no page: the engine's page start is played here
		ViewGroup Root = (ViewGroup) Game.findViewById(android.R.id.content).getRootView();
		EOSOverlayWebView Web = null;
		// Scans Root's direct children for the overlay's WebView; if none is attached, Web stays
		// null.
		for (int i = 0; i < Root.getChildCount(); i++)
		{
			if (Root.getChildAt(i) instanceof EOSOverlayWebView)
			{
				Web = (EOSOverlayWebView) Root.getChildAt(i);
			}
		}
		ShadowWebView Engine = shadowOf(Web);
		// The page start must come before EvaluateJS: until then scripts only wait in a queue, as
		// OverlayTest shows.
		Engine.getWebViewClient().onPageStarted(Web, Engine.getLastLoadedUrl(), null);

		// The native SDK evaluates a script; the engine hands back its result
		EOSOverlay.WidgetManager.EvaluateJS(Id, 7, "1 + 1");
		Engine.getLastEvaluatedJavascriptCallback().onReceiveValue("2");

		// The page calls the game through its bridge object
		EOSOverlayJavascriptInterface Bridge = (EOSOverlayJavascriptInterface) Engine.getJavascriptInterface("eosBridgeJs");
		// Takes a fresh callback id, since the bridge reports each id only once.
		Bridge.OnExecuteJavascriptFunction(Bridge.GetNextJavascriptCallbackId(), "{\"function\":\"close\"}");

		EOSOverlay.WidgetManager.EndWebview(Id, 0);

		for (String Report : NativeSdk.Reports)
		{
			System.out.println(Report);
		}
	}
}
