/*
 * Builds staggered slide animations for the MyImageView children of a ViewGroup. in moves each
 * child from a point set by its margins and SFCHome.width to its laid-out position, and out moves
 * it back.
 */
package com.pelrovio.guide;

import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;

public class MyAnimation extends AnimationSet{
	private static int xOffset=0;
	private static int yOffset=0;
	public MyAnimation() {
		super(true);
		// Each construction sets the shared xOffset to half of SFCHome.width before the
		// translations below read it.
		xOffset=SFCHome.width/2;
	}
	protected static void in(ViewGroup viewGroup) {
		// The last two children are left out of both the loop and the stagger count.
		for(int i=0;i<viewGroup.getChildCount()-2;i++){
			//延迟
			if(viewGroup.getChildAt(i) instanceof MyImageView){
				MyImageView imageButton=(MyImageView) viewGroup.getChildAt(i);
				MyAnimation animation=new MyAnimation();
				ViewGroup.MarginLayoutParams params=(ViewGroup.MarginLayoutParams) imageButton.getLayoutParams();
				// X starts at width/2 - width/8 - leftMargin from the final spot and Y at
				// bottomMargin below it, and both end at 0.
				animation.addAnimation(new TranslateAnimation(-params.leftMargin+xOffset+-SFCHome.width/8,0,yOffset+params.bottomMargin,0));
				
				animation.setDuration(1000);
				// Earlier children start later: with 5 children, i=0 waits 2*100/2 = 100 ms and
				// i=1 waits 50 ms.
				animation.setStartOffset((viewGroup.getChildCount()-1-i-2)*100/(viewGroup.getChildCount()-1-2));
				animation.setInterpolator(new AnticipateOvershootInterpolator(2));
				imageButton.startAnimation(animation);
			}
		}
		
	}
	protected static void out(ViewGroup viewGroup) {
		for(int i=0;i<viewGroup.getChildCount()-2;i++){
			if(viewGroup.getChildAt(i) instanceof MyImageView){
				MyImageView imageButton=(MyImageView) viewGroup.getChildAt(i);
				MyAnimation animation=new MyAnimation();
				ViewGroup.MarginLayoutParams params=(ViewGroup.MarginLayoutParams) imageButton.getLayoutParams();
				animation.addAnimation(new TranslateAnimation(0,-params.leftMargin+xOffset+-SFCHome.width/8,0,yOffset+params.bottomMargin));
				animation.setDuration(1000);
				animation.setStartOffset((viewGroup.getChildCount()-1-i-2)*100/(viewGroup.getChildCount()-1-2));
				animation.setInterpolator(new AnticipateOvershootInterpolator(2));
				imageButton.startAnimation(animation);
			}
		}
	}
}
