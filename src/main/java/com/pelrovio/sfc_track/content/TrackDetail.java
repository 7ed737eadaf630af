/*
 * Shows the tracking events held in the shared SFCTrack.list_info list as a three-column table,
 * with a placeholder when the list is empty. Tapping the base-info bar opens a drop-down popup
 * filled from the first three entries of SFCTrack.list_base, and the arrow image next to it flips
 * while the popup is open. The back button and the back key both close the screen with the same
 * exit animation. The table adapter reads the static list directly and sizes its cells from the
 * header text views found in init.
 */
package com.pelrovio.sfc_track.content;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.pelrovio.cover.R;
import com.pelrovio.guide.content.SFCTrack;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

public class TrackDetail extends Activity implements OnClickListener{
	
	private TextView tv1,tv2,tv3;
	private Button btn_back;
	private ListView myList;
	/**
	 * Screen width in pixels, read once in init; p_show makes the popup three quarters of it, so
	 * 1080 gives 810.
	 */
	private int width;
	private LinearLayout line_base_info,line_nothing;
	private ImageView img;
	/**
	 * Replaced by a new window on every p_show call.
	 */
	private PopupWindow popupWindow; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.track_detail);
		init();
	}
	
	public void init(){
		width=getWindowManager().getDefaultDisplay().getWidth();
		img=(ImageView) findViewById(R.id.img);
		tv1=(TextView) findViewById(R.id.tv1);
		tv2=(TextView) findViewById(R.id.tv2);
		tv3=(TextView) findViewById(R.id.tv3);
		line_nothing=(LinearLayout) findViewById(R.id.line_nothing);
		line_base_info=(LinearLayout) findViewById(R.id.line_base_info);
		btn_back=(Button)findViewById(R.id.btn_back);
		myList=(ListView) findViewById(R.id.myList);
		// The placeholder only appears when the list is empty; the adapter is still set and then
		// reports zero rows.
		if(SFCTrack.list_info.size()==0){
			line_nothing.setVisibility(View.VISIBLE);
		}
		myList.setAdapter(new MyAdapter());

		
		line_base_info.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
			break;
		case R.id.line_base_info:
			p_show();
			break;
		default:
			break;
		}		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the same exit animation as btn_back, then the event still
		// goes to the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	private void p_show() {
		// The arrow points down while the popup is open; the dismiss listener below sets it back.
		img.setImageResource(R.drawable.down_red);
		Animation animation=AnimationUtils.loadAnimation(this, R.anim.top_in_quick);
		LayoutInflater inflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v=inflater.inflate(R.layout.track_base_info_p, null);
		popupWindow=new PopupWindow(v, width*3/4, LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		// PopupWindow handles outside touches and the back key for dismissal only when a
		// background is set, and an empty BitmapDrawable gives it one without drawing anything.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// The popup is anchored under the arrow image, 10 px lower.
		popupWindow.showAsDropDown(findViewById(R.id.img), 0, 10);
		v.setAnimation(animation);
		v.setFocusableInTouchMode(true);
		
		// These locals shadow the activity fields of the same names, so they point into the popup
		// layout and leave the header views that the adapter measures unchanged.
		TextView tv1,tv2,tv3;
		tv1=(TextView) v.findViewById(R.id.tv1);
		tv2=(TextView) v.findViewById(R.id.tv2);
		tv3=(TextView) v.findViewById(R.id.tv3);
		// SFCTrack.list_base must hold at least three entries here, or get throws
		// IndexOutOfBoundsException.
		tv1.setText(SFCTrack.list_base.get(0));
		tv2.setText(SFCTrack.list_base.get(1));
		tv3.setText(SFCTrack.list_base.get(2));
		
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				img.setImageResource(R.drawable.rightred);
			}
		});
	}
	
	
	/**
	 * Rows come straight from SFCTrack.list_info; getItem and getItemId return fixed values
	 * because nothing in this activity asks for them.
	 */
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return SFCTrack.list_info.size();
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
			
			// convertView is ignored and a new row is inflated on each call, so the three cells
			// added below never pile up on a recycled row.
			View v=LayoutInflater.from(TrackDetail.this).inflate(R.layout.query_detail_item, null);
			LinearLayout line_contain=(LinearLayout) v.findViewById(R.id.line_contain);
			
			TextView tv01=new TextView(TrackDetail.this);
			TextView tv02=new TextView(TrackDetail.this);
			TextView tv03=new TextView(TrackDetail.this);
			
			tv01.setTextColor(Color.BLACK);
			tv01.setPadding(5, 20, 5, 20);
			tv01.setGravity(Gravity.CENTER);
			// Each entry fills its row with track_date, activity and location, left to right.
			tv01.setText(SFCTrack.list_info.get(position).track_date);
			
			tv02.setTextColor(Color.BLACK);
			tv02.setPadding(5, 20, 5, 20);
			tv02.setGravity(Gravity.CENTER);
			tv02.setText(SFCTrack.list_info.get(position).activity);
			
			tv03.setTextColor(Color.BLACK);
			tv03.setPadding(5, 20, 5, 20);
			tv03.setGravity(Gravity.CENTER);
			tv03.setText(SFCTrack.list_info.get(position).location);

			// column widths follow the header cells
			LinearLayout.LayoutParams layoutParams1=new LayoutParams(tv1.getWidth(), LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams layoutParams2=new LayoutParams(tv2.getWidth(), LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams layoutParams3=new LayoutParams(tv3.getWidth(), LayoutParams.WRAP_CONTENT);

			// The 2 px left margin on the second and third cells separates the columns.
			layoutParams2.setMargins(2, 0, 0, 0);
			layoutParams3.setMargins(2, 0, 0, 0);
			
			line_contain.addView(tv01,layoutParams1);
			line_contain.addView(tv02,layoutParams2);
			line_contain.addView(tv03,layoutParams3);

			return v;
		}		
	}	
}
