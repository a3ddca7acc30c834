/*
 * A LinearLayout panel that paints a rounded, translucent grey box with a white outline behind its
 * children and slides in or out on changeVisibility. Showing hides the optional content view and
 * makes the panel visible, and the onVisibilityChanged that follows starts the left animation.
 * Hiding starts the right animation; onAnimationEnd then sets the panel GONE and shows the content
 * view again. interCall and setVisibilityToGone carry this state from the call to those callbacks.
 */
package com.jaldetor.shotnget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.jaldetor.shotnget.R;

public class SlidingDrawer extends LinearLayout {

	private Paint innerPaint, borderPaint;
	private Animation leftAnim, rightAnim;	
	private boolean setVisibilityToGone, interCall; 
	private View contentView;
	
	public SlidingDrawer(Context c, AttributeSet atts) {
		super(c, atts);
		init(c);
	}
	
	public SlidingDrawer(Context c) {
		super(c);
		init(c);
	}
	
	public void setInnerPaint(Paint inner){
		this.innerPaint = inner;
	}
	
	public void setBorderPaint (Paint border){
		this.borderPaint = border;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// Only a change started by changeVisibility animates; the flag is cleared on the first
		// callback, including the GONE sent when a hide finishes.
		if(interCall){
			switch(visibility){
				case View.VISIBLE:
					startAnimation(leftAnim);
					break;
			}
			interCall = false;
		}
		
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		RectF drawRect = new RectF();
		drawRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		// Drawn before super.dispatchDraw so the children paint over the box; both shapes use
		// corner radius 5.
		canvas.drawRoundRect(drawRect, 5, 5, innerPaint);
		canvas.drawRoundRect(drawRect, 5, 5, borderPaint);
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		// Only the end of the hide animation acts here; the show animation leaves this flag false.
		if(setVisibilityToGone){					
			if(contentView!= null){contentView.setVisibility(View.VISIBLE);}
			setVisibility(View.GONE);
			setVisibilityToGone = false;
		}
	}
	
	/**
	 * Si la SlindirngDrawer est actuellement visible, elle sera retire avec une animation.
	 * Sinon, elle sera visible avec une animation
	 */
	public void changeVisibility(){
		interCall = true;	
		if(getVisibility() == View.VISIBLE){
			setVisibilityToGone = true;
			startAnimation(rightAnim);
		}else{							
			if(contentView!= null){contentView.setVisibility(View.GONE);}
			setVisibility(View.VISIBLE);			
		}
	}

	private void init(Context c) {
		innerPaint = new Paint();
		innerPaint.setARGB(225, 75, 75, 75);
		innerPaint.setAntiAlias(true);

		borderPaint = new Paint();
		borderPaint.setARGB(255, 255, 255, 255);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);

		rightAnim = AnimationUtils.loadAnimation(c, R.anim.sliding_right);		
		leftAnim = AnimationUtils.loadAnimation(c, R.anim.sliding_left);
	
		setVisibilityToGone = false;
		interCall = false;
		
	}

	public void setContentView(View c){
		contentView = c;
	}
	
}
