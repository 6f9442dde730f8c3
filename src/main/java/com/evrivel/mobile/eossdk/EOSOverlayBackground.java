/*
 * A half-opaque black view that is attached to the given root when built, stays hidden until
 * showBackground, and is detached by destroy.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Darkens the game behind the overlay. It fills the root view and starts hidden.
 */
public class EOSOverlayBackground extends View
{
	public EOSOverlayBackground(final Activity InActivity, final ViewGroup InMainView)
	{
		super(InActivity);
		// Alpha 128 of 255 darkens to about half.
		setBackgroundColor(Color.argb(128, 0, 0, 0));
		InMainView.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setVisibility(GONE);
	}

	public void showBackground()
	{
		setVisibility(VISIBLE);
	}

	public void destroy()
	{
		// A second destroy does nothing, since getParent is then null.
		if (getParent() != null)
		{
			((ViewGroup)getParent()).removeView(this);
		}
	}
}
