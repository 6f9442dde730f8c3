/*
 * Holds the shared loggers and one static switch that, while set, swaps any logged value for a
 * single fixed placeholder.
 */
package com.evrivel.mobile.eossdk;

/**
 * Log categories and levels shared with the native SDK, the loggers the library writes to, and
 * the redaction that every URL, cookie, script and error detail passes through before it is logged.
 */
public final class EOSLog
{
	public enum Category
	{
		EOS,
		EOS_INTERNAL,
		OVERLAY,
		OVERLAY_INTERNAL
	}

	/**
	 * Ordered from most to least severe.
	 */
	public enum Level
	{
		FATAL,
		ERROR,
		WARNING,
		DISPLAY,
		LOG,
		VERBOSE,
		VERY_VERBOSE
	}

	public static final EOSLogger Eos = new EOSLogger(Category.EOS);
	public static final EOSLogger Overlay = new EOSLogger(Category.OVERLAY);
	public static final EOSLogger OverlayInternal = new EOSLogger(Category.OVERLAY_INTERNAL);

	// Logged in place of a value while redaction is on
	private static final String REDACTED = "<Redacted>";

	// On by default; the native SDK may turn it off
	public static boolean bRedact = true;

	/**
	 * Gives the placeholder for any input, null included, while bRedact is set; otherwise it
	 * returns the value unchanged, so null stays null.
	 */
	public static String Redact(final String Value)
	{
		return bRedact ? REDACTED : Value;
	}

	/**
	 * Same rule for ints: 404 logs as the placeholder while redacting and as "404" once bRedact is
	 * false.
	 */
	public static String RedactInt(final int Value)
	{
		return bRedact ? REDACTED : Integer.toString(Value);
	}
}
