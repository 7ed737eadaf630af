/*
 * Inflates a layout into a focusable PopupWindow of the given size, shows it at once below an
 * anchor view, and starts an animation on its content. getV and getP expose the inflated view and
 * the window, so callers can wire up its children and dismiss it.
 */
package com.pelrovio.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

public class MyPopu {
	private PopupWindow popupWindow;
	private View view;
	private Context context;
	private int anim_id, width, height, resource;
	private View v_show;

	public View getV() {
		return view;
	}

	public PopupWindow getP() {
		return popupWindow;
	}

	public MyPopu(Context context, View v_show, int resource, int anim_id,
			int width, int height) {
		this.context = context;
		this.resource = resource;
		this.v_show = v_show;
		this.anim_id = anim_id;
		this.width = width;
		this.height = height;
		init_p();
	}

	private void init_p() {

		Animation anim = AnimationUtils.loadAnimation(context, anim_id);

		view = LayoutInflater.from(context).inflate(resource, null);
		popupWindow = new PopupWindow(view, width, height);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Offsets of 0 place the popup's top-left corner at the anchor's bottom-left corner.
		popupWindow.showAsDropDown(v_show, 0, 0);
		view.setAnimation(anim);
		// 使其聚集 要不然键盘事件不响应
		view.setFocusableInTouchMode(true);

	}
}
