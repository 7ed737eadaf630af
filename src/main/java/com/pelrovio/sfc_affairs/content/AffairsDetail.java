/*
 * Shows the detail screen of one event as a row of tabs above a content area that hosts a child
 * activity. onCreate reads a four-item string list from the "D" extra (dafenlei, state, event id,
 * title). It picks a tab label set and a category letter from dafenlei, and init builds the tab
 * grid and shows tab 0. Each tab tap goes through SwitchActivity, which clears the container and
 * embeds the chosen child activity's window. Child activities always get the event id in the "F"
 * extra, plus dafenlei or state for some tabs.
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

import java.util.ArrayList;

public class AffairsDetail extends ActivityGroup {

	private TextView tv_title,tv_icon;
	private Button btn_back;
	private LinearLayout container;
	private GridView myGrid;
	private ImageAdapter topImgAdapter;
	/**
	 * Tab label sets, whose length sets both the grid column count and the number of reachable tab
	 * positions, so only the four-label sets can reach position 3.
	 */
	private final String[] array015={"内容", "回复","操作日志"};
	private final String[] array2={"内容", "回复","操作日志","产品列表"};
	private final String[] array3={"内容", "回复","操作日志","产品列表"};
	private final String[] array4={"内容", "回复","操作日志","关闭仓储"};
	
	private ArrayList<String> preList;
	
	private String dafenlei="";
	private String state="";
	private String event_id="";
	private String second_title="";
	private String category="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏title
	    setContentView(R.layout.affairs_status);
	    
	    // The list must hold at least four items in this order, as ClosedActivity builds it; with
	    // fewer, the get calls below throw.
	    preList=this.getIntent().getStringArrayListExtra("D");
	    
	    dafenlei=preList.get(0);
	    state=preList.get(1);
	    event_id=preList.get(2);
	    second_title=preList.get(3);
	    
	    // SwitchActivity reads the category letter set here to choose which child activity tab 3
	    // opens; for "0", "1" or "5" the letter is "A" and there is no tab 3.
	    if(dafenlei.equals("0")||dafenlei.equals("1")||dafenlei.equals("5")){
	    	init(array015);
	    	category="A";
	    }
	    if(dafenlei.equals("2")){
	    	init(array2);
	    	category="B";
	    }
	    if(dafenlei.equals("3")){
	    	init(array3);
	    	category="C";
	    }
	    if(dafenlei.equals("4")){
	    	init(array4);
	    	category="D";
	    }
	    
	}
	
	
	
	public void init(String[] myArray){
		tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setText("事件详情");
		
	    tv_icon=(TextView)findViewById(R.id.tv_icon);
	    tv_icon.setText(second_title);
	    
	    btn_back=(Button)findViewById(R.id.back);
	    btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				MyTool.MyAnim(AffairsDetail.this, MyConfig.EXIT_NORMAL);
			}
		});
	    
	    myGrid=(GridView) findViewById(R.id.myGrid);
		// One column per label puts all tabs on a single row.
		myGrid.setNumColumns(myArray.length);
		myGrid.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 背景透明
		myGrid.setGravity(Gravity.CENTER);// 位置居中
		myGrid.setVerticalSpacing(50);// 垂直间隔
		// Each tab cell gets an equal share of the screen width, e.g. a 720-pixel display with
		// four labels gives 180 pixels per tab; every label set holds three or four items, so the
		// divisor is never zero.
		int width=this.getWindowManager().getDefaultDisplay().getWidth()/myArray.length;
		topImgAdapter = new ImageAdapter(this,myArray, width, 48,R.drawable.backgroundcommon);
		myGrid.setAdapter(topImgAdapter);
		myGrid.setOnItemClickListener(new ItemClickEvent());

		container = (LinearLayout) findViewById(R.id.Container);// 取得要装入Activity的容器
		// container must be set before this call because SwitchActivity empties and refills it.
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
		// Highlights the tapped tab before the content is swapped.
		topImgAdapter.SetFocus(id);
		container.removeAllViews();// 移除其中的组件
		Intent activity = null;
		
		// Every child gets the event id first; tabs 0 and 1 append dafenlei or state as a second
		// item, and tab 2 sends the id alone.
		ArrayList<String> values=new ArrayList<String>();
		values.add(event_id);
		
		switch (id) {// 切换到不同Activity
		case 0:
			values.add(dafenlei);
			activity = new Intent (AffairsDetail.this, Detail1.class);
			activity.putStringArrayListExtra("F", values);
			break;
		case 1:
			values.add(state);
			activity = new Intent (AffairsDetail.this, Detail2.class);
			activity.putStringArrayListExtra("F", values);
			break;
		case 2:
			activity = new Intent (AffairsDetail.this, Detail3.class);
			activity.putStringArrayListExtra("F", values);
			break;
		case 3:
			// Tab 3 opens a different child per category: B gets Detail4, C gets Detail4Other and
			// D gets Detail5.
			if(category.equals("B")){
				activity = new Intent (AffairsDetail.this, Detail4.class);
				activity.putStringArrayListExtra("F", values);
			}else if(category.equals("C")){
				activity = new Intent (AffairsDetail.this, Detail4Other.class);
				activity.putStringArrayListExtra("F", values);
			}else if(category.equals("D")){
				activity = new Intent (AffairsDetail.this, Detail5.class);
				activity.putStringArrayListExtra("F", values);
			}
			break;
		}

		// Every tab starts under the same id "aaa", and the returned window's decor view is added
		// to fill the container emptied above.
		Window subActivity = getLocalActivityManager().startActivity("aaa",activity);
		container.addView(subActivity.getDecorView(), LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and plays the exit animation, then still passes the key on to
		// the base class.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
		}
		return super.onKeyDown(keyCode, event);
	}

}
