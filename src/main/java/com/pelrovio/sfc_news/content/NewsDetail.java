/*
 * Shows two strings passed as a list under extra "A". It closes the same way from the on-screen
 * back button and the Back key.
 */
package com.pelrovio.sfc_news.content;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelrovio.cover.R;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

import java.util.ArrayList;

/**
 * 新闻/常见问题详情: A 中依次为标题(问题)与内容(答案)
 */
public class NewsDetail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_detail);
		// The list must hold at least two entries; only the first two are read.
		ArrayList<String> array = getIntent().getStringArrayListExtra("A");
		((TextView) findViewById(R.id.tv1)).setText(array.get(0));
		((TextView) findViewById(R.id.tv2)).setText(array.get(1));
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				MyTool.MyAnim(NewsDetail.this, MyConfig.EXIT_NORMAL);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed here so the same finish and MyAnim pair runs as for the on-screen
			// button.
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
