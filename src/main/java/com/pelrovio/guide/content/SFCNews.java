/*
 * Hosts four news tabs in one screen. A grid of four labels acts as the tab bar, and each tap runs
 * SwitchActivity, which starts a child activity through the local activity manager and places its
 * window in the Container layout. Tabs 0, 1 and 3 open NewsFirst with different SFC string extras,
 * and tab 2 opens NewsThird without one. The back button and the back key both finish the screen
 * with the exit animation.
 */
package com.pelrovio.guide.content;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.pelrovio.adapter.ImageAdapter;
import com.pelrovio.cover.R;
import com.pelrovio.sfc_news.content.NewsFirst;
import com.pelrovio.sfc_news.content.NewsThird;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

public class SFCNews extends ActivityGroup implements View.OnClickListener{
	private Button btn1;
	private LinearLayout container;
	private GridView gvTopBar;
	private ImageAdapter topImgAdapter;
	String topbar_image_array[] ={"公司新闻","行内新闻","常见问题","报关相关"};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sfc_news);
		btn1=(Button)findViewById(R.id.back);
		btn1.setOnClickListener(this);
		gvTopBar = (GridView) findViewById(R.id.gridView);
		gvTopBar.setNumColumns(topbar_image_array.length);
		gvTopBar.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gvTopBar.setGravity(Gravity.CENTER);
		gvTopBar.setVerticalSpacing(100);
		// Each label gets an equal share of the screen width, e.g. 1080 / 4 = 270 pixels, with a
		// height of 48.
		int wid=getWindowManager().getDefaultDisplay().getWidth() / topbar_image_array.length;
		topImgAdapter = new ImageAdapter(this, topbar_image_array, 
		wid, 48,	R.drawable.backgroundcommon);
		gvTopBar.setAdapter(topImgAdapter);
		gvTopBar.setOnItemClickListener(new ItemClickEvent());
		container = (LinearLayout) findViewById(R.id.Container);
		// Tab 0 is shown on start, so the container is never left empty.
		SwitchActivity(0);
	}
	/**
	 * Every tab starts under the same id "aaa", so each start replaces the child held under that
	 * id. removeAllViews drops the previous tab's window first, so only the current one is in the
	 * container.
	 */
	void SwitchActivity(int id) {
		Intent intent = null;
		topImgAdapter.SetFocus(id);
		container.removeAllViews();
		intent = new Intent(this,NewsFirst.class);	
		switch(id){
		case 0:
			// The extras are strings built as 1+"", not ints, so the receiving screen reads them
			// as strings.
			intent.putExtra("SFC", 1+"");
			break;
		case 1:
			intent.putExtra("SFC",4+"");
			break;
		case 2:
			intent = new Intent(this, NewsThird.class);	
			break;
		case 3:
			intent.putExtra("SFC",6+"");
			break;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		Window subActivity = this.getLocalActivityManager().startActivity("aaa", intent);
		container.addView(subActivity.getDecorView(), LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
		}
		return super.onKeyDown(keyCode, event);
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
			break;
		}
	}
	class ItemClickEvent implements AdapterView.OnItemClickListener{
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// The grid position is passed straight through as the tab index.
			SwitchActivity(position);
		}
	}
}
