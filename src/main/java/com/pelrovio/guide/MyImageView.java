/*
 * Intercepts startAnimation for MyAnimation only: it forces the view visible and, when
 * SFCHome.romate_visible is set, schedules hide for the moment the animation ends.
 */
package com.pelrovio.guide;

import android.content.Context;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * 首页旋转菜单按钮: MyAnimation.in时显示, MyAnimation.out播放完后隐藏
 */
public class MyImageView extends ImageView {
	private Runnable hide = new Runnable() {
		@Override
		public void run() {
			setVisibility(GONE);
		}
	};

	public MyImageView(Context context) {
		super(context);
	}

	@Override
	public void startAnimation(Animation animation) {
		if (animation instanceof MyAnimation) {
			removeCallbacks(hide);
			setVisibility(VISIBLE);
			// SFCHome切换romate_visible之前调用in/out: 为true时是out
			if (SFCHome.romate_visible) {
				// The delay matches the animation's end: an offset of 100 ms plus a duration of
				// 300 ms hides the view at 400 ms.
				postDelayed(hide, animation.getStartOffset() + animation.getDuration());
			}
		}
		super.startAnimation(animation);
	}
}
