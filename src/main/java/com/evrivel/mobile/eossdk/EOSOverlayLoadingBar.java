package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Thin bar animated by redrawing every frame. Its height is fixed at creation and it starts
 * hidden.
 */
public class EOSOverlayLoadingBar extends View {
	private long LastRenderMs = 0;
	private final RectF ViewRect = new RectF();
	private float BarLeft = 0.0f, BarRight = 0.0f;
	private static final float GLoadingBarLeftCatchupRate = 1.5f;
	private static float GLoadingBarAnimationRate = 612.0f;

	private final Paint BarPaint = new Paint();

	public EOSOverlayLoadingBar(final Context context, final ViewGroup parent) {
		super(context);
		BarPaint.setARGB(255, 0, 140, 255);

		final DisplayMetrics Metrics = context.getResources().getDisplayMetrics();
		final float Density = Metrics.density;
		// Height is 4 points converted to screen pixels
		parent.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)Math.ceil(4.0f * Density)));

		this.hideLoadingBar();
		this.invalidate();
	}

	public void destroy() {
		if (getParent() != null) {
			((ViewGroup)getParent()).removeView(this);
		}
	}

	@Override
	public void onSizeChanged (int Width, int Height, int OldWidth, int OldHeight) {
		// Restarts from zero so bar positions never exceed the new width.
		ViewRect.set(0, 0, Width, Height);
		resetProgress();
	}

	/**
	 * Each draw advances by the real time since the previous frame, so the speed does not depend
	 * on frame rate.
	 */
	@Override public void draw(final Canvas canvas) {
		super.draw(canvas);
		final long NowMs = SystemClock.uptimeMillis();
		final long DeltaTimeMs = NowMs - LastRenderMs;
		LastRenderMs = NowMs;

		final float DeltaTimeSeconds = DeltaTimeMs / 1000.0f;
		updateProgress(DeltaTimeSeconds);

		canvas.drawRect(this.BarLeft, 0.0f, this.BarRight, this.ViewRect.height(), BarPaint);
		// Schedules the next frame, so the animation keeps running while the view is drawn.
		// Without it the bar freezes.
		invalidate();
	}

	public void showLoadingBar() {
		// Resets the timestamp as well. Draw is not called while the view is GONE, so a stale
		// LastRenderMs would make the first frame jump.
		resetProgress();
		this.setVisibility(View.VISIBLE);
	}

	public void hideLoadingBar() {
		this.setVisibility(View.GONE);
	}

	private void resetProgress() {
		LastRenderMs = SystemClock.uptimeMillis();
		BarLeft = 0.0f;
		BarRight = 0.0f;
	}

	private void updateProgress(final float DeltaTimeSeconds) {
		if (BarRight < ViewRect.width() / 2.0f) {
			// Grow right bar until it reaches half way
			BarRight += DeltaTimeSeconds * GLoadingBarAnimationRate;
			// If it exeeds, start pulling left bar
			if (BarRight > ViewRect.width() / 2.0f) {
				// Overshoot past half is applied to the left bar at 1.5x. With width 1000 and
				// BarRight 510, BarLeft becomes 15.
				BarLeft += GLoadingBarLeftCatchupRate * (BarRight - ViewRect.width() / 2.0f);
			}
		}
		else {
			// Once the right bar reaches half way, keep growing it and grow the left bar at 1.5x the rate,
			// so the left bar catches up with the right one at the end
			BarRight = Float.min(ViewRect.width(), BarRight + DeltaTimeSeconds * GLoadingBarAnimationRate);
			// The left edge moves at 918 units/s against 612 for the right, so it closes the gap.
			BarLeft = Float.min(ViewRect.width(), BarLeft + DeltaTimeSeconds * GLoadingBarAnimationRate * GLoadingBarLeftCatchupRate);

			// Keep moving progress bar till it reaches the end
			final float FinishedEpsilon = 0.5f;

			// Once got to width, reset, so that bar can animate forever if needed
			if (BarLeft >= ViewRect.width() - FinishedEpsilon) {
				BarLeft = 0.0f;
				BarRight = 0.0f;
			}
		}
	}
}
