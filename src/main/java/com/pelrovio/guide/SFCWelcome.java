/*
 * Defers all measuring to a global layout callback, because sizes are only real after the first
 * layout pass. It then stores them in pixels and replaces itself with SFCHome, so Back cannot
 * return here.
 */
package com.pelrovio.guide;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.pelrovio.cover.R;

/**
 * 欢迎界面: 量出屏幕尺寸存入"display"后进入主界面
 */
public class SFCWelcome extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sfc_welcome);
		final View content = findViewById(android.R.id.content);
		content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Layout can report height 0 before the content is measured; returning keeps the
				// listener for the next pass.
				if (content.getHeight() == 0 || isFinishing()) {
					return;
				}
				// Removing the listener makes the save and navigation run once, despite later
				// layout passes.
				content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				DisplayMetrics dm = getResources().getDisplayMetrics();
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				SharedPreferences.Editor editor = getSharedPreferences("display", MODE_PRIVATE).edit();
				editor.putInt("width", dm.widthPixels);
				editor.putInt("height", dm.heightPixels);
				// The top of the visible display frame is the status bar height in pixels.
				editor.putInt("status", frame.top);
				editor.putInt("contentHeight", content.getHeight());
				// commit writes synchronously, so the sizes are stored before SFCHome starts.
				editor.commit();
				startActivity(new Intent(SFCWelcome.this, SFCHome.class));
				finish();
			}
		});
	}
}
