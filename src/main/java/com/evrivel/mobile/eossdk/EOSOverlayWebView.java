/*
 * A WebView that filters touches through a hit box. onTouchEvent converts the touch position from
 * pixels to density-independent points. It passes the event on only when the point lands inside
 * the box from SetDisplaySettings and the view is enabled and clickable. Until SetDisplaySettings
 * is called, every touch is refused.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

public class EOSOverlayWebView extends WebView {
	final EOSOverlayId OverlayId;
	/**
	 * Pixels per density-independent point, read once at construction and used to bring touch
	 * coordinates into hit-box units.
	 */
	private final float Density;
	private EOSOverlayWebviewDisplaySettings DisplaySettings;

	public EOSOverlayWebView(final Context context, final EOSOverlayId OverlayId) {
		super(context);
		this.OverlayId = OverlayId;
		this.Density = context.getResources().getDisplayMetrics().density;
	}

	public boolean SetDisplaySettings(final EOSOverlayWebviewDisplaySettings DisplaySettings) {
		this.DisplaySettings = DisplaySettings;
		return true;
	}

	/**
	 * Null settings reject every point and bHitBox false accepts every point. Otherwise both edges
	 * count as inside, e.g. HitBoxX 10 with HitBoxWidth 50 accepts X from 10 to 60.
	 */
	private boolean isWithinDisplaySettingsHitBox(final float X, final float Y) {
		if (this.DisplaySettings == null) {
			return false;
		}

		if (!this.DisplaySettings.bHitBox) {
			return true;
		}

		return X >= this.DisplaySettings.HitBoxX && X <= this.DisplaySettings.HitBoxX + this.DisplaySettings.HitBoxWidth
				&& Y >= this.DisplaySettings.HitBoxY && Y <= this.DisplaySettings.HitBoxY + this.DisplaySettings.HitBoxHeight;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Convert pixels to density-independent points, rounding to integer
		// The event itself is left unchanged
		final float X = (int)(event.getX() / Density + 0.5F);
		// Example: getX of 301 px at density 2.625 gives 114.67 + 0.5, truncated to 115.
		final float Y = (int)(event.getY() / Density + 0.5F);

		final boolean bIsWithinHitBox = isWithinDisplaySettingsHitBox(X, Y);

		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " onTouchEvent, isWithinHitBox: " + bIsWithinHitBox + ", isEnabled: " + isEnabled() + ", isClickable: " + isClickable() + ", X: " + X + ", Y: " + Y + ", Density: " + Density);

		if (bIsWithinHitBox && isEnabled() && isClickable()) {
			return super.onTouchEvent(event);
		}

		// False leaves the event unconsumed, so it goes back up for other views to handle.
		return false;
	}

	@Override
	public boolean performClick() {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " performClick, isEnabled: " + isEnabled() + ", isClickable: " + isClickable());

		if (isEnabled() && isClickable()) {
			return super.performClick();
		}

		return false;
	}

	@Override public void destroy() {
		super.destroy();
		// If it's not associated with a window, no need to remove from parent
		if (getParent() != null) {
			((ViewGroup)getParent()).removeView(this);
		}
	}
}
