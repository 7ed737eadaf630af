/*
 * Shows the order menu screen, whose seven rows open order screens. Six rows start OrderGroup with
 * an integer extra "A" chosen per row, and one starts OrderGroupContainItem without an extra. The
 * MENU key opens a bottom popup grid with account management, guide, cancel and exit entries,
 * built the same way as on the More screen.
 */
package com.pelrovio.tab.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrovio.cover.R;
import com.pelrovio.guide.SFCHome;
import com.pelrovio.sfc_order.content.OrderGroup;
import com.pelrovio.sfc_order.content.OrderGroupContainItem;
import com.pelrovio.sfc_user.content.UserManage;
import com.pelrovio.tool.MyApplication;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

public class OrderActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Each row is registered in init and dispatched by its view id in onClick.
	 */
	private LinearLayout line1, line2, line3, line4, line5, line6, line7;
	private PopupWindow mPopupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.order);

		init();

	}

	private void init() {
		line1 = (LinearLayout) findViewById(R.id.line1);
		line2 = (LinearLayout) findViewById(R.id.line2);
		line3 = (LinearLayout) findViewById(R.id.line3);
		line4 = (LinearLayout) findViewById(R.id.line4);
		line5 = (LinearLayout) findViewById(R.id.line5);
		line6 = (LinearLayout) findViewById(R.id.line6);
		line7 = (LinearLayout) findViewById(R.id.line7);
		line1.setOnClickListener(this);
		line2.setOnClickListener(this);
		line3.setOnClickListener(this);
		line4.setOnClickListener(this);
		line5.setOnClickListener(this);
		line6.setOnClickListener(this);
		line7.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Built before the switch and reused by every row except line4, which builds its own
		// intent.
		Intent myIntent = new Intent(OrderActivity.this, OrderGroup.class);
		switch (v.getId()) {
		case R.id.line1:
			// Row-to-extra mapping: line1→2, line2→3, line3→4, line5→6, line6→0, line7→1; no row
			// sends 5.
			myIntent.putExtra("A", 2);
			startActivity(myIntent);
			break;
		case R.id.line2:
			myIntent.putExtra("A", 3);
			startActivity(myIntent);
			break;
		case R.id.line3:
			myIntent.putExtra("A", 4);
			startActivity(myIntent);
			break;
		case R.id.line4:
			Intent intent = new Intent(OrderActivity.this,
					OrderGroupContainItem.class);
			startActivity(intent);
			break;
		case R.id.line5:
			myIntent.putExtra("A", 6);
			startActivity(myIntent);
			break;
		case R.id.line6:
			myIntent.putExtra("A", 0);
			startActivity(myIntent);
			break;
		case R.id.line7:
			myIntent.putExtra("A", 1);
			startActivity(myIntent);
			break;
		}
		// Runs after every click, including line4 and any id outside the switch, just after the
		// activity start.
		MyTool.MyAnim(this, MyConfig.ENTER_NORMAL);
	}

	// 软按键监听

	private int menuKeyState = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

		// Only MENU opens the grid popup; every key returns false, so default handling still runs.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Animation animation = AnimationUtils.loadAnimation(
					OrderActivity.this, R.anim.menuenter);
			// Starts at 0 so the popup's first key event only sets it to 1; a later MENU event
			// while the popup shows dismisses it.
			menuKeyState = 0;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 菜单布局
			View v = inflater.inflate(R.layout.gridview, null);
			mPopupWindow = new PopupWindow(v, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setFocusable(true);
			// 设定背景图片
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			// 指定位置 指定x，y
			mPopupWindow.showAtLocation((View) findViewById(R.id.line), Gravity.BOTTOM,
					0, 0);

			GridView gv = (GridView) v.findViewById(R.id.gridView1);
			// A new adapter per MENU press; its four fixed entries map to the positions checked in
			// onItemClick.
			gv.setAdapter(new BodyAdapter());
			gv.setOnItemClickListener(this);

			v.setAnimation(animation);

			v.setFocusableInTouchMode(true);
			v.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU
							&& mPopupWindow.isShowing() && menuKeyState == 1) {
						mPopupWindow.dismiss();
					} else {
						menuKeyState = 1;
					}
					return false;
				}
			});
		}
		return false;
	}

	/**
	 * Titles and icons are parallel arrays; getCount uses icons, so both must stay the same
	 * length.
	 */
	private class BodyAdapter extends BaseAdapter {
		private String[] titles = { "账号管理", "回到向导页面", "取消", "退出" };
		private int[] icons = { R.drawable.b1, R.drawable.b2, R.drawable.b3,
				R.drawable.b4 };

		@Override
		public int getCount() {

			return icons.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh item each call without reusing convertView and returns the
			// RelativeLayout inside it.
			View v = LayoutInflater.from(OrderActivity.this).inflate(
					R.layout.item, null);
			RelativeLayout rl = (RelativeLayout) v
					.findViewById(R.id.RelativeLayout1);

			ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
			TextView tv = (TextView) v.findViewById(R.id.textView1);

			iv.setImageResource(icons[position]);
			tv.setText(titles[position]);

			return rl;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Dismissed before acting, so position 2 ("取消") only closes the menu; position 1 also
		// finishes this screen.
		mPopupWindow.dismiss();
		if (position == 0) {
			Intent intent = new Intent(OrderActivity.this, UserManage.class);
			startActivity(intent);
		}
		if (position == 1) {
			Intent intent = new Intent(OrderActivity.this, SFCHome.class);
			startActivity(intent);
			OrderActivity.this.finish();
		}
		if (position == 3) {
			MyApplication.getInstance().exit();
		}
	}

}
