// Stand-in for the native SDK, whose library cannot be had: Robolectric shadows, listed in
// robolectric.properties, take the calls to the library's native methods and record them.
package com.evrivel.mobile.eossdk;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class NativeSdk
{
	/** Each report the overlay and the login redirect made, as "Name(arguments)". */
	public static final List<String> Reports = new ArrayList<>();

	/** Each log message, as "CATEGORY LEVEL message". */
	public static final List<String> Logs = new ArrayList<>();

	/** What Log answers: false, the SDK took no log, unless a test sets it. */
	public static boolean bTakesLogs = false;

	public static void Reset()
	{
		Reports.clear();
		Logs.clear();
		bTakesLogs = false;
	}

	@Implements(EOSLogger.class)
	public static class Logger
	{
		@Implementation
		public static boolean Log(EOSLog.Category Category, EOSLog.Level Severity, String Message)
		{
			Logs.add(Category + " " + Severity + " " + Message);
			return bTakesLogs;
		}
	}

	@Implements(EOSSDK.class)
	public static class Sdk
	{
		@Implementation
		public static void LoginCompleted(String RedirectURI)
		{
			Reports.add("LoginCompleted(" + RedirectURI + ")");
		}
	}

	@Implements(EOSOverlay.class)
	public static class Overlay
	{
		@Implementation
		public static void OnLoadURL(long InstanceId, long BrowserId, boolean bSuccess)
		{
			Reports.add("OnLoadURL(" + InstanceId + ", " + BrowserId + ", " + bSuccess + ")");
		}

		@Implementation
		public static void OnBrowserStatusChange(long InstanceId, long BrowserId, EOSOverlay.BrowserStatus Status)
		{
			Reports.add("OnBrowserStatusChange(" + InstanceId + ", " + BrowserId + ", " + Status + ")");
		}

		@Implementation
		public static void OnEvaluateJavascriptResult(long InstanceId, long BrowserId, long RequestId, String Result)
		{
			Reports.add("OnEvaluateJavascriptResult(" + InstanceId + ", " + BrowserId + ", " + RequestId + ", " + Result + ")");
		}

		@Implementation
		public static void OnExecuteJavascriptFunction(long InstanceId, long BrowserId, String JSONString)
		{
			Reports.add("OnExecuteJavascriptFunction(" + InstanceId + ", " + BrowserId + ", " + JSONString + ")");
		}
	}
}
