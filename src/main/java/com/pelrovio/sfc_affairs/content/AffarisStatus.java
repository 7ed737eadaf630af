/*
 * Shows one event type's list screen as five status tabs above a content area that hosts a child
 * activity. onCreate reads the event type index from the "S" extra, defaulting to 0, and uses it
 * to set the header texts. It then builds the tab grid and opens tab 0. SwitchActivity maps the
 * tapped tab position to its child activity and passes the same type index on as the "H" extra.
 */
package com.pelrovio.sfc_affairs.content;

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
import android.widget.TextView;

import com.pelrovio.adapter.ImageAdapter;
import com.pelrovio.cover.R;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

public class AffarisStatus extends ActivityGroup {
	private TextView tv_title,tv_icon;
	private Button btn_back;
	private LinearLayout container;
	private GridView myGrid;
	private ImageAdapter topImgAdapter;
	/**
	 * Tab order fixes the mapping in SwitchActivity: position 0 opens DraftActivity, 1
	 * OpenActivity, 2 WaitClosedActivity, 3 ClosedActivity and 4 PlaceActivity.
	 */
	String[] topbar_image_array= {"草稿", "打开", "待关闭","关闭", "归档"};
	
	private int status;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏title
	    setContentView(R.layout.affairs_status);
	    
	    tv_title=(TextView)findViewById(R.id.tv_title);
	    btn_back=(Button)findViewById(R.id.back);
	    btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				MyTool.MyAnim(AffarisStatus.this, MyConfig.EXIT_NORMAL);
			}
		});
		// Read before setTv_icon and before the first tab opens, since both use it.
		status=this.getIntent().getIntExtra("S", 0);
	    tv_icon=(TextView)findViewById(R.id.tv_icon);
		setTv_icon(status);
		myGrid=(GridView) findViewById(R.id.myGrid);
		myGrid.setNumColumns(topbar_image_array.length);
		myGrid.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 背景透明
		myGrid.setGravity(Gravity.CENTER);// 位置居中
		myGrid.setVerticalSpacing(50);// 垂直间隔
		// With five tabs each cell gets a fifth of the display width, e.g. 150 pixels on a
		// 750-pixel screen.
		int width=this.getWindowManager().getDefaultDisplay().getWidth()/topbar_image_array.length;
		topImgAdapter = new ImageAdapter(this, topbar_image_array, width, 48,R.drawable.backgroundcommon);
		myGrid.setAdapter(topImgAdapter);
		myGrid.setOnItemClickListener(new ItemClickEvent());

		container = (LinearLayout) findViewById(R.id.Container);// 取得要装入Activity的容器
		SwitchActivity(0);// 第一次进入程序时显示
	}

	class ItemClickEvent implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			SwitchActivity(position);
		}
	}
	
	// 切换不同分页
	public void SwitchActivity(int id) {
		topImgAdapter.SetFocus(id);
		container.removeAllViews();// 移除其中的组件
		Intent activity = null;
		// Only positions 0 to 4 create an intent, and the grid has exactly five cells, so taps
		// stay within that range.
		if (id == 0) {
			activity = new Intent(AffarisStatus.this, DraftActivity.class);
			activity.putExtra("H", status);
		}
		if (id == 1) {
			activity = new Intent(AffarisStatus.this, OpenActivity.class);
			activity.putExtra("H", status);
		}
		if (id == 2) {
			activity = new Intent(AffarisStatus.this, WaitClosedActivity.class);
			activity.putExtra("H", status);
		}
		if (id == 3) {
			activity = new Intent(AffarisStatus.this, ClosedActivity.class);
			activity.putExtra("H", status);
		}
		if (id == 4) {
			activity = new Intent(AffarisStatus.this,PlaceActivity.class);
			activity.putExtra("H", status);
		}
		// Each tab reuses the id "aaa", and the new child's decor view takes the place of the
		// views removed above.
		Window subActivity = getLocalActivityManager().startActivity("aaa",activity);
		container.addView(subActivity.getDecorView(), LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	}
	
	
	/**
	 * Sets the breadcrumb and title for type indexes 0 to 5; any other index leaves both texts as
	 * the layout defines them.
	 */
	public void setTv_icon(int index) {
		switch(index){
		case 0:
			tv_icon.setText("事件管理--->问题件");
			tv_title.setText("问题件");
			break;
		case 1:
			tv_icon.setText("事件管理--->特殊订单");
			tv_title.setText("特殊订单");
			break;
		case 2:
			tv_icon.setText("事件管理--->下架申请");
			tv_title.setText("下架申请");
			break;
		case 3:
			tv_icon.setText("事件管理--->拍照申请");
			tv_title.setText("拍照申请");
			break;
		case 4:
			tv_icon.setText("事件管理--->关闭仓储");
			tv_title.setText("关闭仓储");
			break;
		case 5:
			tv_icon.setText("事件管理--->其他");
			tv_title.setText("其他");
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same handling as the back button, after which the key still reaches the base class.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
		}
		return super.onKeyDown(keyCode, event);
	}

}
