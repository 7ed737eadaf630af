/*
 * Shows four tabs of details for one order, whose code arrives as the "H" extra, with one child
 * activity embedded at a time inside Container. The top GridView has one column per title, and a
 * tap calls SwitchActivity with that position. SwitchActivity highlights the tab, clears the
 * container and starts OrderDetail1 to OrderDetail4 under a single id, passing the order code on.
 * Tab 0 is shown first.
 */
package com.pelrovio.sfc_order.content;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrovio.adapter.ImageAdapter;
import com.pelrovio.cover.R;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

public class OrderGroupSee extends ActivityGroup {
	String[] topbar_image_array = { "基本信息", "订单信息", "包裹信息", "附加信息" };
	private Button btn_back;
	private GridView myGrid;
	private TextView tv_icon;
	private LinearLayout container;
	private ImageAdapter topImgAdapter;
	private String order_code;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_group_see);
		order_code = getIntent().getStringExtra("H");
		init();
	}

	public void init() {
		btn_back = (Button) findViewById(R.id.back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				MyTool.MyAnim(OrderGroupSee.this, MyConfig.EXIT_NORMAL);
			}
		});
		tv_icon = (TextView) findViewById(R.id.tv_icon);
		tv_icon.setText("订单号--->" + order_code);
		myGrid = (GridView) findViewById(R.id.myGrid);
		// One column per title keeps all tabs in one row; each cell gets an equal share of the
		// screen width, e.g. 1080 / 4 = 270.
		myGrid.setNumColumns(topbar_image_array.length);
		myGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		myGrid.setGravity(Gravity.CENTER);
		myGrid.setVerticalSpacing(50);
		int width = getWindowManager().getDefaultDisplay().getWidth()
				/ topbar_image_array.length;
		topImgAdapter = new ImageAdapter(this, topbar_image_array, width,
				48, R.drawable.backgroundcommon);
		myGrid.setAdapter(topImgAdapter);
		myGrid.setOnItemClickListener(new ItemClickEvent());
		container = (LinearLayout) findViewById(R.id.Container);
		SwitchActivity(0);
	}

	/**
	 * Tab index 0 to 3 maps to OrderDetail1 to OrderDetail4. The old child's view is removed
	 * first, and every tab reuses the id "aaa", so LocalActivityManager holds a single embedded
	 * child at a time.
	 */
	public void SwitchActivity(int id) {
		topImgAdapter.SetFocus(id);
		container.removeAllViews();
		Intent intent = null;
		Window subActivity = null;
		if (id == 0) {
			intent = new Intent(this, OrderDetail1.class);
			intent.putExtra("H", order_code);
		}
		if (id == 1) {
			intent = new Intent(this, OrderDetail2.class);
			intent.putExtra("H", order_code);
		}
		if (id == 2) {
			intent = new Intent(this, OrderDetail3.class);
			intent.putExtra("H", order_code);
		}
		if (id == 3) {
			intent = new Intent(this, OrderDetail4.class);
			intent.putExtra("H", order_code);
		}
		subActivity = getLocalActivityManager().startActivity("aaa", intent);
		// The child's decor view is sized to fill the container.
		container.addView(subActivity.getDecorView(),LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Finishes with the exit animation before passing the key on.
			finish();
			MyTool.MyAnim(OrderGroupSee.this, MyConfig.EXIT_NORMAL);
		}
		return super.onKeyDown(keyCode, event);
	}

	class ItemClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The grid position equals the tab index SwitchActivity expects.
			SwitchActivity(position);
		}
	}
}
