/*
 * Checks the activity that receives the login redirect. It must be the activity a browsable view
 * intent for the redirect URI resolves to. It must report that URI to the native SDK, or an empty
 * string when the intent has no data. It must then relaunch the game's launcher activity on top
 * and finish. Without a launcher, the error is logged and nothing is started.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LoginRedirectTest
{
	public static class GameActivity extends Activity {}

	@Before
	public void setUp()
	{
		NativeSdk.Reset();
	}

	/**
	 * Registers GameActivity as the app's MAIN/LAUNCHER activity, so the handler has a launch
	 * intent to return to; the third test skips this to have none.
	 */
	private void declareLauncher()
	{
		ComponentName Game = new ComponentName(RuntimeEnvironment.getApplication(), GameActivity.class);
		ShadowPackageManager Packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		Packages.addActivityIfNotPresent(Game);
		IntentFilter Launcher = new IntentFilter(Intent.ACTION_MAIN);
		Launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		Packages.addIntentFilterForActivity(Game, Launcher);
	}

	@Test
	public void redirectReportsUriAndBringsGameBack()
	{
		declareLauncher();
		Intent Redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("eossdk://auth?code=abc"));
		Redirect.addCategory(Intent.CATEGORY_BROWSABLE);
		// MATCH_DEFAULT_ONLY only matches filters that also carry the DEFAULT category, as a
		// browser's launch needs.
		ResolveInfo Resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(Redirect, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(EOSAuthHandlerActivity.class.getName(), Resolved.activityInfo.name);

		// Names the resolved component so the built activity gets the intent a redirect would
		// deliver.
		Redirect.setComponent(new ComponentName(Resolved.activityInfo.packageName, Resolved.activityInfo.name));
		EOSAuthHandlerActivity Handler = Robolectric.buildActivity(EOSAuthHandlerActivity.class, Redirect).setup().get();

		assertEquals("[LoginCompleted(eossdk://auth?code=abc)]", NativeSdk.Reports.toString());
		Intent Started = shadowOf(Handler).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), Started.getComponent().getClassName());
		int Flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		// Masks out other flags; both CLEAR_TOP and SINGLE_TOP must be set.
		assertEquals(Flags, Started.getFlags() & Flags);
		assertTrue(Handler.isFinishing());
	}

	@Test
	public void noDataReportsEmptyString()
	{
		declareLauncher();
		Robolectric.buildActivity(EOSAuthHandlerActivity.class, new Intent()).setup();
		// Missing data is reported as an empty string; a null would have been recorded as
		// "LoginCompleted(null)".
		assertEquals("[LoginCompleted()]", NativeSdk.Reports.toString());
	}

	@Test
	public void noLaunchIntentLogsAndStartsNothing()
	{
		// No launcher is declared here, so the app has no launch intent.
		EOSAuthHandlerActivity Handler = Robolectric.buildActivity(EOSAuthHandlerActivity.class, new Intent()).setup().get();
		assertTrue(NativeSdk.Logs.contains("EOS ERROR Failed to get application intent"));
		assertNull(shadowOf(Handler).getNextStartedActivity());
	}
}
