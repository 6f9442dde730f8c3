/*
 * Keeps the game's Activity in one static field; GetActivity gives null until Init runs, and a
 * later Init replaces it.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;

/**
 * The library's start: the game hands in its Activity, which hosts the overlay.
 */
public final class EOSSDK
{
	private static Activity GameActivity;

	public static void Init(final Activity InActivity)
	{
		GameActivity = InActivity;
	}

	public static Activity GetActivity()
	{
		return GameActivity;
	}

	// Reports the login redirect URI to the native SDK
	public static native void LoginCompleted(String RedirectURI);
}
