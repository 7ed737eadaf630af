/*
 * Hosts the client area: a one-row grid of five labels and a container that holds the window of
 * the current tab activity. A grid tap passes its position to SwitchActivity, which highlights the
 * label and empties the container. It then starts the matching class from tabs inside this group
 * and adds that activity's decor view. The first tab is shown on create, and the activity
 * registers itself with MyApplication so a global exit can finish it.
 */
package com.pelrovio.tab;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.pelrovio.adapter.ImageAdapter;
import com.pelrovio.cover.R;
import com.pelrovio.tab.content.AffairsActivity;
import com.pelrovio.tab.content.DeliveryActivity;
import com.pelrovio.tab.content.MoreActivity;
import com.pelrovio.tab.content.OrderActivity;
import com.pelrovio.tab.content.UserActivity;
import com.pelrovio.tool.MyApplication;

/**
 * 客户区: 底部五个分页, 每页是一个子Activity, 其窗口装入Container
 */
public class ClientActivity extends ActivityGroup {
	private LinearLayout container;
	private GridView myGrid;
	private ImageAdapter topImgAdapter;
	/**
	 * Label order must match tabs: grid position i starts tabs[i], so position 3 (提货) starts
	 * DeliveryActivity.
	 */
	String[] topbar_image_array = { "我的账户", "订单", "客户事务", "提货", "更多" };
	private Class<?>[] tabs = { UserActivity.class, OrderActivity.class, AffairsActivity.class,
			DeliveryActivity.class, MoreActivity.class };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.client_main);
		MyApplication.getInstance().addActivity(this);
		myGrid = (GridView) findViewById(R.id.myGrid);
		myGrid.setNumColumns(topbar_image_array.length);
		myGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		myGrid.setGravity(Gravity.CENTER);
		// Each cell gets an equal share of the display width, for example 480 / 5 = 96; integer
		// division drops any remainder, so 482 also gives 96.
		int width = getWindowManager().getDefaultDisplay().getWidth() / topbar_image_array.length;
		topImgAdapter = new ImageAdapter(this, topbar_image_array, width, 48, R.drawable.backgroundcommon);
		myGrid.setAdapter(topImgAdapter);
		myGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SwitchActivity(position);
			}
		});
		container = (LinearLayout) findViewById(R.id.Container);
		// Must come after container is found, since SwitchActivity writes into it.
		SwitchActivity(0);
	}

	// 切换分页
	public void SwitchActivity(int id) {
		topImgAdapter.SetFocus(id);
		// The previous tab's view is removed first, so the container only ever holds one decor
		// view.
		container.removeAllViews();
		Intent intent = new Intent(this, tabs[id]);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Every tab is started under the same id, so the LocalActivityManager keeps one tab
		// activity and a new tab replaces it. With FLAG_ACTIVITY_CLEAR_TOP, even a tap on the
		// current tab starts it afresh, which the tests use to reload the user pages.
		Window subActivity = getLocalActivityManager().startActivity("aaa", intent);
		container.addView(subActivity.getDecorView(), LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
	}
}
