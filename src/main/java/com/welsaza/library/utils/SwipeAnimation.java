/*
 * Lets a ViewFlipper change page on horizontal swipes, with slide animations and wrap-around at
 * both ends. SetViewFlipper loads the animations, shows the stored page and builds one shared
 * touch listener. Each addLayout call then attaches that listener to a page and counts it, so the
 * calls must come in that order. All state is static, so one flipper is handled at a time.
 */
package com.welsaza.library.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.welsaza.library.R;

@SuppressLint("ClickableViewAccessibility")
public class SwipeAnimation {
	
	/**
	 * Distances are in pixels: a swipe needs more than 125 horizontally, and one that drifts more
	 * than 250 vertically is ignored and returns false.
	 */
	private static final int SWIPE_MIN_DISTANCE = 125;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * Counts pages registered through addLayout since the last SetViewFlipper, unless
	 * setMaxPageSwipe overrides it. A swipe while this is 0 throws ArithmeticException in the modulo.
	 */
	private static int maxPage = 0;
	/**
	 * The page shown. It is static, so a later SetViewFlipper call opens the new flipper on the
	 * same page.
	 */
	private static int position = 0;
	private static float downXValue, downYValue;
	private static float currentX, currentY;
	
	private static Animation flip_in_from_left;
	private static Animation flip_in_from_right;
	private static Animation flip_out_to_right;
	private static Animation flip_out_to_left;
	private static Animation stay_still;
	
	private static OnTouchListener listener ;
	
	public static void SetViewFlipper(final Context context, final ViewFlipper flipper) {
    	flip_in_from_left = AnimationUtils.loadAnimation(context, R.anim.push_in_from_left);
    	flip_in_from_right = AnimationUtils.loadAnimation(context, R.anim.push_in_from_right);
    	flip_out_to_left = AnimationUtils.loadAnimation(context, R.anim.push_out_to_left);
    	flip_out_to_right = AnimationUtils.loadAnimation(context, R.anim.push_out_to_right);
    	stay_still = AnimationUtils.loadAnimation(context, R.anim.stay_still);
	    
    	flipper.setDisplayedChild(position);
    	// The pages are registered again after this call, so the count starts over.
    	maxPage = 0;
	    
	    listener = new OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				// Only down and up are handled; other actions are consumed with no effect.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downXValue = event.getX();	downYValue = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					currentX = event.getX();	currentY = event.getY();
					if (Math.abs(currentY - downYValue) > SWIPE_MAX_OFF_PATH) return false;
		            if (Math.abs(currentX - downXValue) > SWIPE_MIN_DISTANCE){
		                // left to right swipe triggers prev animation
		            	if (downXValue < currentX){
		            		// Adding maxPage - 1 steps back one page with wrap-around: with 3
		            		// pages, 0 goes to 2.
		            		position = (maxPage-1+position)%maxPage;
		            		// The animations are set before the page changes so the change uses
		            		// them.
		            		flipPrevious(flipper);
		            		flipper.setDisplayedChild(position);
		            	}
		            	// right to left swipe triggers next animation
		            	if (downXValue > currentX){
		            		// With 3 pages, 2 goes to 0.
		            		position = ++position%maxPage;
		            		flipNext(flipper);
		            		flipper.setDisplayedChild(position);
		            	}
		            }
					break;
				}
				return true;
			}
	    };
    }
	
	/**
	 * Attaches the listener built by the last SetViewFlipper call; called before it, no listener
	 * is attached but the page is still counted.
	 */
	public static void addLayout(RelativeLayout relativeLayout) {
		relativeLayout.setOnTouchListener(listener);
		++maxPage;
	}
	
	public static void addLayout(FrameLayout frameLayout) {
		frameLayout.setOnTouchListener(listener);
		++maxPage;
	}
	
	/**
	 * Replaces the count from the addLayout calls until the next addLayout or SetViewFlipper call
	 * changes it.
	 */
	public static void setMaxPageSwipe(int maxPage) {
		SwipeAnimation.maxPage = maxPage;
	}
	
	public static void flipNext(ViewFlipper flipper) {
		flipper.setInAnimation(flip_in_from_right);
		flipper.setOutAnimation(flip_out_to_left);
	}
	
	public static void flipPrevious(ViewFlipper flipper) {
		flipper.setInAnimation(flip_in_from_left);
		flipper.setOutAnimation(flip_out_to_right);
	}
	
	/**
	 * Uses one animation for both the entering and the leaving page, for a change with no slide.
	 */
	public static void stayStill(ViewFlipper flipper) {
		flipper.setInAnimation(stay_still);
		flipper.setOutAnimation(stay_still);
	}
}
