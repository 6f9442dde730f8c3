package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** EOSOverlayClosedButton
 * Draws the cross that closes the overlay and tells whether a touch hits it.
 */
public class EOSOverlayClosedButton extends View
{

	/** Radius of the button. */
	final float Radius = 25.0f;

	/** Size of the X in the button. */
	final float Size = 15.0f;

	/** Shortest margin of the X from the screen. */
	final float ShortMargin = 27.0f;

	/** Larger margin of the X from the screen. */
	final float LargeMargin = 48.0f;

	private final RectF ViewRect = new RectF();

	float RectWidth = 0;

	float SafeSpaceWidth = 0;

	float SafeSpaceHeight = 0;

	private final Paint BackgroundPaint;

	private final Paint CrossPaint;

	public EOSOverlayClosedButton(Context InContext, ViewGroup InMainView)
	{
		super(InContext);

		BackgroundPaint = new Paint();
		BackgroundPaint.setColor(Color.argb(20,20,20,20));

		CrossPaint = new Paint();
		CrossPaint.setColor(Color.BLACK);
		CrossPaint.setStrokeWidth(5.0f);
		InMainView.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		hideCloseButton();
		setOutlineProvider(null);
		invalidate();
	}

	public void destroy()
	{
		setOnTouchListener(null);
		if (this.getParent() != null)
		{
			((ViewGroup)getParent()).removeView(this);
		}
	}

	public float pixelsFromDp(final float InDp)
	{
		final DisplayMetrics Metrics = getContext().getResources().getDisplayMetrics();
		return InDp * Metrics.density;
	}

	private void setLandscapeMode()
	{
		// Landscape places the cross further from the right edge than from the top, and portrait
		// does the reverse. At density 2.0 the margins are 96 px and 54 px.
		SafeSpaceWidth = pixelsFromDp(LargeMargin);
		SafeSpaceHeight = pixelsFromDp(ShortMargin);
	}

	private void setPortraitMode()
	{
		SafeSpaceWidth = pixelsFromDp(ShortMargin);
		SafeSpaceHeight = pixelsFromDp(LargeMargin);
	}

	@Override
	public void onSizeChanged (int InWidth, int InHeight, int InOldWidth, int InOldHeight)
	{
		ViewRect.set(0, 0, InWidth, InHeight);
		RectWidth = ViewRect.width();
		// The first layout picks the mode from the aspect ratio. A narrower, taller size means
		// portrait, and a wider, shorter size means landscape. Any other change keeps the current
		// margins.
		if (InOldWidth == 0 && InOldHeight == 0)
		{
			if(InWidth > InHeight)
			{
				setLandscapeMode();
			}
			else
			{
				setPortraitMode();
			}
		}
		else if(InWidth < InOldWidth && InHeight > InOldHeight) 
		{
			setPortraitMode();
		}
		else if(InWidth > InOldWidth && InHeight < InOldHeight) 
		{
			setLandscapeMode();
		}
	}

	@Override
	public void draw(Canvas InCanvas)
	{
		super.draw(InCanvas);
		// Lines of the cross.
		InCanvas.drawLine(RectWidth - SafeSpaceWidth - Size, SafeSpaceHeight - Size,
						  RectWidth - SafeSpaceWidth + Size, SafeSpaceHeight + Size, CrossPaint);
		InCanvas.drawLine(RectWidth - SafeSpaceWidth - Size, SafeSpaceHeight + Size,
						  RectWidth - SafeSpaceWidth + Size, SafeSpaceHeight - Size, CrossPaint);
		// Invalidating from draw schedules another draw every frame.
		invalidate(); // Ensure screen is constantly updating.
	}

	public void showCloseButton()
	{
		this.setVisibility(VISIBLE);
	}

	public void hideCloseButton()
	{
		// GONE also means the view takes no layout space while hidden.
		this.setVisibility(GONE);
	}

	//Returns true if it's in the square.
	public boolean shouldClose(final float InX, final float InY)
	{
		// Hits only the square around the cross, not the 25-unit radius.
		final RectF SquareToCheck = new RectF(RectWidth - SafeSpaceWidth - Size, SafeSpaceHeight - Size,
											  RectWidth - SafeSpaceWidth + Size, SafeSpaceHeight + Size);
		return SquareToCheck.contains(InX, InY);
	}

}
