/*
 * Passes the data URI of the intent that opened this activity to EOSSDK.LoginCompleted, then
 * brings the app's launch activity back to the front and closes itself.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class EOSAuthHandlerActivity extends Activity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		Uri data = i.getData();
		// An intent with no data still completes the login, with an empty string.
		String DataString = "";
		if(data != null) 
		{
			DataString = data.toString();
		}
		EOSSDK.LoginCompleted(DataString);

		Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (LaunchIntent == null)
		{ 
			EOSLog.Eos.Error("Failed to get application intent");
		}
		else
		{
			// These flags clear any activities above the running launch activity and reuse that
			// instance instead of starting another.
			LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(LaunchIntent);
			finishAndRemoveTask();
		}
	}
}
