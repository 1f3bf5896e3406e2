/*
 * A Scroller whose scrolls all run for a fixed 1000 milliseconds, replacing both a duration the
 * caller passes and the default one.
 */
package com.xyz.mobads.sdk.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class BqFixedSpeedScroller extends Scroller {

	/**
	 * Duration in milliseconds used by both startScroll overloads; nothing in the class changes
	 * it, so every scroll takes this long whatever its distance.
	 */
	private int mDuration = 1000;

	public BqFixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@SuppressLint("NewApi")
	public BqFixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
		super(context, interpolator, flywheel);
	}

	public BqFixedSpeedScroller(Context context) {
		super(context);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// Ignore received duration, use fixed one instead
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		// Use the fixed duration instead of the default one
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

}
