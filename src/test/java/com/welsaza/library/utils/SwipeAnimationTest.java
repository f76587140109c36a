/*
 * Checks that SwipeAnimation turns a ViewFlipper's pages when a registered page is swiped across.
 * A leftward swipe moves to the next child and a rightward one to the previous, wrapping at both
 * ends and setting a TranslateAnimation. A swipe that drifts far vertically is not handled.
 * SetViewFlipper and addLayout are static, so the last part registers a second flipper with its
 * own pages, as a recreated activity would.
 */
package com.welsaza.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeAnimationTest {

	/**
	 * Presses at fromX, height 100, and lifts at toX, toY 10 ms later. Returns whether the lift
	 * was handled.
	 */
	private static boolean swipe(View page, float fromX, float toX, float toY) {
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		return page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void swipesTurnThePagesAndWrapAround() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewFlipper flipper = new ViewFlipper(activity);
		FrameLayout first = new FrameLayout(activity), third = new FrameLayout(activity);
		RelativeLayout second = new RelativeLayout(activity);
		flipper.addView(first);
		flipper.addView(second);
		flipper.addView(third);
		SwipeAnimation.SetViewFlipper(activity, flipper);
		SwipeAnimation.addLayout(first);
		SwipeAnimation.addLayout(second);
		SwipeAnimation.addLayout(third);
		assertEquals(0, flipper.getDisplayedChild());

		// A 200 px leftward move at the same height turns to child 1.
		assertTrue(swipe(first, 400, 200, 100));
		assertEquals(1, flipper.getDisplayedChild());
		assertTrue(flipper.getInAnimation() instanceof TranslateAnimation);
		swipe(second, 400, 200, 100);
		// A forward swipe from the third page wraps around to child 0.
		swipe(third, 400, 200, 100);
		assertEquals(0, flipper.getDisplayedChild());

		// A rightward swipe on the first page wraps back to the last one.
		swipe(first, 200, 400, 100);
		assertEquals(2, flipper.getDisplayedChild());

		// The same leftward move with a 300 px vertical drift is not handled, and the flipper
		// stays at child 2.
		assertFalse(swipe(third, 400, 200, 400));
		assertEquals(2, flipper.getDisplayedChild());

		// The activity is made again: a new flipper, its pages registered anew.
		ViewFlipper again = new ViewFlipper(activity);
		FrameLayout[] pages = { new FrameLayout(activity), new FrameLayout(activity), new FrameLayout(activity) };
		for (FrameLayout page : pages) {
			again.addView(page);
		}
		SwipeAnimation.SetViewFlipper(activity, again);
		for (FrameLayout page : pages) {
			SwipeAnimation.addLayout(page);
		}
		// These swipes turn the new flipper, which ends at child 1, while the old flipper's
		// registration no longer applies to them.
		swipe(pages[2], 400, 200, 100);
		swipe(pages[0], 400, 200, 100);
		assertEquals(1, again.getDisplayedChild());
	}
}
