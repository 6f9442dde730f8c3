package com.evrivel.mobile.eossdk;

import android.util.Log;

public final class EOSLogger
{
	// Tag that all messages will be sent to (can be filtered in the 'Run' window of the AS console)
	private static final String LOG_TAG = "EOSSDK";

	// The category that this logger logs to
	final EOSLog.Category Category;

	// True if this logger should fallback to logging directly if it fails to log in the EOS SDK
	private final boolean AllowOSLoggingFallback;

	public EOSLogger(final EOSLog.Category InCategory)
	{
		Category = InCategory;

		// EOS and Overlay are user logging that can fallback to be an OS log
		AllowOSLoggingFallback = Category == EOSLog.Category.OVERLAY ||
								 Category == EOSLog.Category.EOS;
	}

	// Native EOS SDK logging, returns false if the message wasn't logged there
	public static native boolean Log(EOSLog.Category Category, EOSLog.Level Severity, String Message);

	public void Fatal(final String Message) 		{ Log(EOSLog.Level.FATAL, Message); }
	public void Error(final String Message) 		{ Log(EOSLog.Level.ERROR, Message); }
	public void Warning(final String Message) 		{ Log(EOSLog.Level.WARNING, Message); }
	public void Display(final String Message) 		{ Log(EOSLog.Level.DISPLAY, Message); }
	public void Log(final String Message) 			{ Log(EOSLog.Level.LOG, Message); }
	public void Verbose(final String Message) 		{ Log(EOSLog.Level.VERBOSE, Message); }
	public void VeryVerbose(final String Message) 	{ Log(EOSLog.Level.VERY_VERBOSE, Message); }

	private void Log(final EOSLog.Level Level, final String Message)
	{
		// Calls the static native overload, which the three-argument signature selects. A private
		// two-argument Log would call itself.
		if (!Log(Category, Level, Message))
		{
			if (AllowOSLoggingFallback)
			{
				// We should log directly rather than inside the EOS SDK
				String FallbackLogMessage = GetLogCategoryString(Category) + ": " + Message;
				// FATAL only logs at error priority and never stops the app. DISPLAY and LOG both
				// map to info, VERBOSE to debug and VERY_VERBOSE to verbose.
				switch(Level)
				{
					case FATAL:         Log.e(LOG_TAG, FallbackLogMessage); break;
					case ERROR:         Log.e(LOG_TAG, FallbackLogMessage); break;
					case WARNING:       Log.w(LOG_TAG, FallbackLogMessage); break;
					case DISPLAY:       Log.i(LOG_TAG, FallbackLogMessage); break;
					case LOG:           Log.i(LOG_TAG, FallbackLogMessage); break;
					case VERBOSE:       Log.d(LOG_TAG, FallbackLogMessage); break;
					case VERY_VERBOSE:  Log.v(LOG_TAG, FallbackLogMessage); break;
					default:            Log.e(LOG_TAG, FallbackLogMessage); break;
				}
			}
		}
	}

	/** return the category string prefixed to fallback log messages **/
	private static String GetLogCategoryString(final EOSLog.Category InCategory)
	{
		switch(InCategory)
		{
			case EOS: 				return "LogEos";
			case EOS_INTERNAL: 		return "LogEosInternal";
			case OVERLAY: 			return "LogEosOverlay";
			case OVERLAY_INTERNAL: 	return "LogOverlayInternal";
			default: 				return "LogEosUnknown";
		}
	}
}
