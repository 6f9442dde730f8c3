/*
 * Checks that each EOSLogger message reaches the native log call with its category and level.
 * Messages the native side does not take fall back to Android's log under the EOSSDK tag, and the
 * test checks how. It also checks redaction. Each test starts with empty records and the take flag
 * off. Redaction is turned back on afterwards because it is one static switch shared by all tests.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.util.Log;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest
{
	@Before
	public void setUp()
	{
		NativeSdk.Reset();
		ShadowLog.clear();
	}

	@After
	public void tearDown()
	{
		EOSLog.bRedact = true;
	}

	/**
	 * Renders each Android log entry under the EOSSDK tag as "priority message", one per line, so
	 * a whole sequence compares as one string.
	 */
	private static String AndroidLog()
	{
		StringBuilder Lines = new StringBuilder();
		for (ShadowLog.LogItem Item : ShadowLog.getLogsForTag("EOSSDK"))
		{
			Lines.append(Item.type).append(' ').append(Item.msg).append('\n');
		}
		return Lines.toString();
	}

	@Test
	public void messagesGoToTheSdkWithCategoryAndLevel()
	{
		EOSLog.Eos.Warning("w");
		EOSLog.Overlay.Display("d");
		EOSLog.OverlayInternal.VeryVerbose("v");
		new EOSLogger(EOSLog.Category.EOS_INTERNAL).Fatal("f");
		assertEquals(List.of("EOS WARNING w", "OVERLAY DISPLAY d", "OVERLAY_INTERNAL VERY_VERBOSE v", "EOS_INTERNAL FATAL f"), NativeSdk.Logs);
	}

	@Test
	public void untakenUserLogsFallBackToAndroidLogByLevel()
	{
		EOSLog.Overlay.Fatal("1");
		EOSLog.Overlay.Error("2");
		EOSLog.Overlay.Warning("3");
		EOSLog.Overlay.Display("4");
		EOSLog.Overlay.Log("5");
		EOSLog.Overlay.Verbose("6");
		EOSLog.Overlay.VeryVerbose("7");
		EOSLog.Eos.Log("8");
		EOSLog.OverlayInternal.Error("internal");
		new EOSLogger(EOSLog.Category.EOS_INTERNAL).Error("internal");
		// FATAL and ERROR map to Log.ERROR, WARNING to WARN, DISPLAY and LOG to INFO, VERBOSE to
		// DEBUG and VERY_VERBOSE to VERBOSE. Each line is prefixed by a tag per category, and the
		// two internal categories never appear.
		assertEquals(Log.ERROR + " LogEosOverlay: 1\n" + Log.ERROR + " LogEosOverlay: 2\n" + Log.WARN + " LogEosOverlay: 3\n"
				+ Log.INFO + " LogEosOverlay: 4\n" + Log.INFO + " LogEosOverlay: 5\n" + Log.DEBUG + " LogEosOverlay: 6\n"
				+ Log.VERBOSE + " LogEosOverlay: 7\n" + Log.INFO + " LogEos: 8\n", AndroidLog());
	}

	@Test
	public void takenLogsStayOutOfAndroidLog()
	{
		// With the flag set, Log answers true, meaning the native side took the message, so
		// nothing falls back.
		NativeSdk.bTakesLogs = true;
		EOSLog.Eos.Error("taken");
		assertEquals(List.of("EOS ERROR taken"), NativeSdk.Logs);
		assertEquals("", AndroidLog());
	}

	@Test
	public void redactionHidesValuesUntilTurnedOff()
	{
		assertFalse(EOSLog.Redact("secret").contains("secret"));
		assertFalse(EOSLog.RedactInt(404).contains("404"));
		// Only checks that null is accepted while redacting.
		EOSLog.Redact(null);
		EOSLog.bRedact = false;
		assertEquals("secret", EOSLog.Redact("secret"));
		assertEquals("404", EOSLog.RedactInt(404));
		assertNull(EOSLog.Redact(null));
	}
}
