// Stand-in for androidx.core's ViewCompat, which is not served here: only the member the library
// calls. It compiles with the main code and is left out of the built jar.
package androidx.core.view;

import android.view.View;

public final class ViewCompat
{
	/**
	 * Calls View.setElevation on every API level; androidx does nothing below API 21.
	 */
	public static void setElevation(final View InView, final float Elevation)
	{
		InView.setElevation(Elevation);
	}
}
