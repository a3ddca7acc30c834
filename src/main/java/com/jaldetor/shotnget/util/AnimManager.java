/*
 * Plays entry and exit layout animations on a LinearLayout's children. closeActivity swaps in the
 * exit animation and starts the next activity at once. It finishes the current activity only when
 * the animation ends, after hiding every child.
 */
package com.jaldetor.shotnget.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;

import com.jaldetor.shotnget.R;

public class AnimManager {
	
	public static void initAnimation(Activity activity, LinearLayout layout){
		LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_anim_in);
        layout.setLayoutAnimation(controller);
	}
	
	public static void closeActivity(final Activity activity, Intent intent,final LinearLayout layout){
        LayoutAnimationController controller =AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_anim_out); 
        layout.setLayoutAnimation(controller); 
        // With a null intent, the activity just animates out and finishes.
        if(intent != null)
        	activity.startActivity(intent);
        // The listener is attached to the controller's animation. Finishing in onAnimationEnd
        // keeps the activity alive until the exit animation has played.
        Animation anim = controller.getAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
                int nbChild = layout.getChildCount();
                for(int i=0 ; i<nbChild ; i++)
                    layout.getChildAt(i).setVisibility(View.INVISIBLE);
				activity.finish();
			}
		});

	}

}
