/*
 * Sets a view's visibility when an animation ends. It is VISIBLE if the last setActive call before
 * the end passed true, and INVISIBLE otherwise, including when setActive was never called; start
 * and repeat do nothing.
 */
package com.ixdalio.radiocent.view.listener;

import android.view.View;
import android.view.animation.Animation;

public class RecTypesAnimationListener implements Animation.AnimationListener {
	
	private View view;
	private boolean active = false;

	public RecTypesAnimationListener(View view) {
		this.view = view;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		if(active) {
			view.setVisibility(View.VISIBLE);			
		} else view.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
}
