/*
 * Hosts a four-tab query screen: a grid of tab cells across the top and a container below it that
 * shows one child QueryDetail activity at a time. onCreate builds the grid, gives each cell an
 * equal share of the screen width and then opens tab 0. A grid tap calls SwitchActivity with the
 * tapped position, which marks that tab focused, empties the container and embeds the child's
 * window, passing a category code chosen by the tab index. The back button and the back key both
 * close the screen the same way.
 */
package com.pelrovio.sfc_query.detail;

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
import com.pelrovio.guide.content.SFCQuery;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

public class Query extends ActivityGroup implements View.OnClickListener{

	private Button btn_back;
	private GridView gvTopBar;
	private TextView tv_icon;
	private LinearLayout container;
	/**
	 * Cell labels in tab order; the array length sets both the column count and the cell width,
	 * and each index is the id SwitchActivity maps to a category.
	 */
	String[] topbar_image_array = { "国际快递", "国际大包", "国际小包", "三态专线"};

	ImageAdapter topImgAdapter ;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		//去掉原来的标题栏
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		// requestWindowFeature above has to come before setContentView, or the framework throws.
		setContentView( R.layout.query );
				
		tv_icon=(TextView)findViewById(R.id.tv_icon);
		btn_back=(Button)findViewById(R.id.back);
		btn_back.setOnClickListener(this);
		tv_icon.setText(SFCQuery.tv_title);
		
		gvTopBar=(GridView)findViewById(R.id.gridView);
		gvTopBar.setNumColumns(topbar_image_array.length);
		gvTopBar.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gvTopBar.setGravity(Gravity.CENTER);
		gvTopBar.setVerticalSpacing(100);
		
		// Equal share of the display width per cell: on a 1080-pixel-wide screen each of the four
		// cells is 1080 / 4 = 270 pixels, and integer division drops any remainder.
		int width = getWindowManager().getDefaultDisplay().getWidth() / topbar_image_array.length;
		topImgAdapter = new ImageAdapter(this, topbar_image_array, width, 48, R.drawable.backgroundcommon);
		gvTopBar.setAdapter(topImgAdapter);
				
		gvTopBar.setOnItemClickListener(new ItemClickEvent());
		container = (LinearLayout) findViewById(R.id.Container);
	    // Tab 0 (category "ine") is shown on first open, only after topImgAdapter and container
	    // are set, since SwitchActivity uses both.
	    SwitchActivity(0);
	}
	
	/**
	 * Switch activity
	 * @param id
	 */
	public void SwitchActivity( int id ){
		
		//Clear activity when switching 
		topImgAdapter.SetFocus( id );
		// The previous child's window is taken out of the container before the new one is added,
		// so only one child is visible.
		container.removeAllViews();
		Intent intent;
		intent = new Intent(Query.this, QueryDetail.class);
		// Tab index to category code: 0 is ine, 1 is ilp, 2 is isp, 3 is sts; QueryDetail reads it
		// as its "category" extra and writes it into its request.
		if(id==0){
			intent.putExtra("category","ine");
		}
		if(id==1){
			intent.putExtra("category","ilp");
		}
		if(id==2){
			intent.putExtra("category","isp");
		}
		if(id==3){
			intent.putExtra("category","sts");
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The tab index as a string, such as "2", is the id under which the local activity manager
		// starts the child; that child's decor view then fills the container.
		Window subActivity = getLocalActivityManager().startActivity(id+"", intent);
		container.addView(subActivity.getDecorView(), android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
	}
	
	class ItemClickEvent implements android.widget.AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(final AdapterView<?> arg0, final View arg1, final int position, final long arg3){
			// The grid position serves directly as the tab id, which holds because the cells are
			// laid out in topbar_image_array order.
			SwitchActivity( position );
		}
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:{
			// Same exit as the back key in onKeyDown: finish, then MyAnim with EXIT_NORMAL.
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
			break;
		}
		default:break;
		}
	}
	
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
		}
		return super.onKeyDown(keyCode, event);
	}
}
