/*
 * Keeps a list of saved tracking numbers in the SQLite table table_track and looks up a number's
 * tracking history through MyTool.getDataWithoutXml, which reports back to handler. The number
 * comes from the text field, the "H" intent extra, MybarcodeActivity.strResult on resume, or a
 * tapped list row. On success the handler fills the static list_base and list_info from
 * MyTool.root, opens TrackDetail, and saves the typed number unless list already holds it. list
 * mirrors the table through queryAll, and an edit mode toggled by lineEdit shows checkboxes and a
 * footer whose select-all, delete and cancel act on the parallel checkID marks.
 */
package com.pelrovio.guide.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.adapter.DBAdapter;
import com.pelrovio.bean.TrackBean;
import com.pelrovio.cover.R;
import com.pelrovio.sfc_track.content.MybarcodeActivity;
import com.pelrovio.sfc_track.content.TrackDetail;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SFCTrack extends Activity implements OnClickListener,OnItemClickListener,OnItemLongClickListener{
	private LinearLayout lineEdit;
	private EditText et1;
	private Button btn_scan,btn_track,btn_clear;
	private Button btn_back;
	private ListView listView;
	private TextView tvEdit,tv_noinfo;
	/**
	 * One mark per row of list, indexed like list: 1 when checked, 0 otherwise. It is recreated at
	 * list.size() whenever edit mode starts or ends, or rows are deleted, so its length follows
	 * list.
	 */
	private int [] checkID;
	private PopupWindow popupWindow;
	private MyAdapter adapter;
	/**
	 * isedit decides whether rows show checkboxes and whether the footer is attached to the list.
	 */
	private boolean isedit=false,checkAll=false;
	private DBAdapter dbAdapter;
	private View footView;
	private TextView tv_cancel,tv_delete,tv_selectAll;
	private SQLiteDatabase db;
	/**
	 * In-memory copy of the track_num column in table order; queryAll replaces the object instead
	 * of clearing it, and MyAdapter reads the field on every call, so it always sees the current
	 * list.
	 */
	private ArrayList<String> list;
	private String str_code="";
	/**
	 * Results of the last lookup, reset to empty before each request; the handler adds order_id,
	 * weight and destination in that order.
	 */
	public static ArrayList<String> list_base;
	/**
	 * One TrackBean per Track element of the last lookup, in document order.
	 */
	public static ArrayList<TrackBean> list_info;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.sfc_track);
		init();
		// Prefills the field when the starting intent carries an "H" extra; without it the field
		// stays as the layout sets it.
		str_code=getIntent().getStringExtra("H");
		if(str_code!=null){
			et1.setText(str_code+"");
		}
	}
	public void init(){
		// The database must be open before queryAll, and list must be filled before the adapter is
		// attached, because the adapter reads list directly.
		dbAdapter=new DBAdapter(this, "user.db", null, 1);  
		db = dbAdapter.getWritableDatabase();  
		list=new ArrayList<String>();
		queryAll();
		adapter=new MyAdapter();
		tvEdit=(TextView) findViewById(R.id.tvEdit);
		lineEdit=(LinearLayout) findViewById(R.id.lineEdit);
		et1=(EditText) findViewById(R.id.et1);
		tv_noinfo=(TextView) findViewById(R.id.tv_noinfo);
		btn_clear=(Button) findViewById(R.id.btn_clear);
		btn_back=(Button) findViewById(R.id.btn_back);
		btn_scan=(Button) findViewById(R.id.btn_scan);
		btn_track=(Button) findViewById(R.id.btn_track);
		listView=(ListView) findViewById(R.id.listView);
		// The footer is inflated once and the same view is added and removed each time edit mode
		// changes.
		footView=LayoutInflater.from(this).inflate(R.layout.track_list_item_edit_operate, null);
		tv_cancel=(TextView) footView.findViewById(R.id.tv_cancel);
		tv_delete=(TextView) footView.findViewById(R.id.tv_delete);
		tv_selectAll=(TextView) footView.findViewById(R.id.tv_selectall);
		listView.addFooterView(footView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		lineEdit.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_scan.setOnClickListener(this);
		btn_track.setOnClickListener(this);
		btn_clear.setOnClickListener(this);
		tv_cancel.setOnClickListener(new MyClick());
		tv_delete.setOnClickListener(new MyClick());
		tv_selectAll.setOnClickListener(new MyClick());
		if(list.size()==0){
			tv_noinfo.setVisibility(View.VISIBLE);
		}else{
			tv_noinfo.setVisibility(View.GONE);
		}
		listView.removeFooterView(footView);
	}

	@Override
	public void onClick(View v) {	
		// Any click other than lineEdit first leaves edit mode and drops all marks, so e.g.
		// starting a lookup while rows are checked clears them.
		if(v.getId()!=R.id.lineEdit){
			if(isedit){
				checkID=new int[list.size()];
				listView.removeFooterView(footView);
				isedit=!isedit;
				checkAll=false;
				tvEdit.setText("编辑");
				adapter.notifyDataSetChanged();
			}
		}
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
			break;
		case R.id.btn_scan:
			et1.setText("");
			Intent intent_mybar=new Intent(this,MybarcodeActivity.class);
			startActivity(intent_mybar);
			break;
		case R.id.btn_track:
			// The empty check uses the raw text, while the handler saves the trimmed text.
			if(et1.getText().toString().equals("")){
				MyTool.ToastShow(this, "请输入订单跟踪号");
			}else{
				// Fresh lists before the request so the handler appends to empty lists rather than
				// to an earlier lookup's results.
				list_info=new ArrayList<TrackBean>();
				list_base=new ArrayList<String>();
				popuShow();
				MyTool.getDataWithoutXml(MyConfig.TRACK+et1.getText().toString(), handler);
			}		
			break;
		case R.id.lineEdit:
			if(list.size()==0){
				MyTool.ToastShow(this, "您还没有跟踪记录");
			}else{
				// Toggles edit mode; the marks are reset in both directions, so re-entering edit
				// mode starts with nothing checked.
				isedit=isedit?false:true;	
				checkAll=false;
				 checkID=new int[list.size()];
				if(isedit){
					tvEdit.setText("取消");
					listView.addFooterView(footView);
					// Re-binds the footer's three views and listeners each time the footer is
					// added.
					tv_cancel=(TextView) footView.findViewById(R.id.tv_cancel);
					tv_delete=(TextView) footView.findViewById(R.id.tv_delete);
					tv_selectAll=(TextView) footView.findViewById(R.id.tv_selectall);
					tv_cancel.setOnClickListener(new MyClick());
					tv_delete.setOnClickListener(new MyClick());
					tv_selectAll.setOnClickListener(new MyClick());
				}else{
					tvEdit.setText("编辑");
					listView.removeFooterView(footView);
				}
				adapter.notifyDataSetChanged();
			}		
			break;
		case R.id.btn_clear:
			if(list.size()==0){
				Toast.makeText(this, "您还没有任何记录", Toast.LENGTH_SHORT).show();
			}
			// Deletes every saved number one by one, then reloads list, which is then empty; with
			// an empty list the array is empty and nothing is deleted.
			deleteByTrackNum(db, list.toArray(new String[list.size()]));
			queryAll();
			adapter.notifyDataSetChanged();
			tv_noinfo.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}		
	}	
	/**
	 * Shows a full-screen loading popup over R.id.line; handler dismisses it when the lookup
	 * answers, so popuShow must run before each request.
	 */
	public void popuShow(){		
		Animation animation = AnimationUtils.loadAnimation(this,R.anim.menuenter);
		View loadingView=LayoutInflater.from(this).inflate(R.layout.popu_loading, null);
		ImageView img=(ImageView) loadingView.findViewById(R.id.img);
		final AnimationDrawable animationDrawable=(AnimationDrawable) img.getBackground();
		// The frame animation is started from a pre-draw listener, once the image is about to be
		// drawn, rather than at inflation time.
		OnPreDrawListener opdl = new OnPreDrawListener() {
			public boolean onPreDraw() {
				animationDrawable.start();
				return true;
			}
		};
		img.getViewTreeObserver().addOnPreDrawListener(opdl);		
		loadingView.setAnimation(animation);
		popupWindow=new PopupWindow(loadingView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation((View) findViewById(R.id.line), Gravity.CENTER, 0, 0);
	}
	/**
	 * The popup is dismissed first on every message. msg.what marks a lookup with no content;
	 * otherwise arg1 tells timeout from success, and any other arg1 only closes the popup.
	 */
	private android.os.Handler handler=new android.os.Handler(){
		@Override
		public void handleMessage(Message msg) {
			popupWindow.dismiss();
			if(msg.what==MyConfig.MSG_FAILED_CONTENT){
				MyTool.ToastShow(SFCTrack.this, "没有此号的跟踪信息");
			}else{
				if(msg.arg1==MyConfig.MSG_FAILED){
					MyTool.ToastShow(SFCTrack.this, "网络连接超时");
				}else if(msg.arg1==MyConfig.MSG_SUCCESS){
					// Takes the first order_id, weight and destination elements under MyTool.root,
					// as read after this request.
					list_base.add(MyTool.root.getElementsByTagName("order_id").item(0).getTextContent());
					list_base.add(MyTool.root.getElementsByTagName("weight").item(0).getTextContent());
					list_base.add(MyTool.root.getElementsByTagName("destination").item(0).getTextContent());					
					NodeList nodeList=MyTool.root.getElementsByTagName("Track");
					// Turns each Track element into a TrackBean with its first track_date,
					// location and activity texts.
					for(int i=0;i<nodeList.getLength();i++){
						TrackBean trackBean=new TrackBean();
						Element element=(Element) nodeList.item(i);
						trackBean.track_date=element.getElementsByTagName("track_date").item(0).getTextContent();
						trackBean.location=element.getElementsByTagName("location").item(0).getTextContent();
						trackBean.activity=element.getElementsByTagName("activity").item(0).getTextContent();
						list_info.add(trackBean);
					}
					tv_noinfo.setVisibility(View.GONE);
					Intent intent=new Intent(SFCTrack.this, TrackDetail.class);
					startActivity(intent);
					MyTool.MyAnim(SFCTrack.this, MyConfig.ENTER_NORMAL);	
					// A number already in list ends the handler here, so it is saved only once;
					// the check compares the untrimmed field text.
					if(!et1.getText().toString().equals("")){
						for(int i=0;i<list.size();i++){
							if(list.get(i).equals(et1.getText().toString())){						
								return;
							}
						}
						savaTrackNum(et1.getText().toString().trim());
						// Reload from the table so that the new row appears in the list, out of edit mode.
						queryAll();
						isedit=false;
						tvEdit.setText("编辑");
						listView.removeFooterView(footView);
						adapter.notifyDataSetChanged();
					}								
				}
			}			
		}		
	};
	/**
	 * Rows come straight from list by position; getItem and getItemId carry no data.
	 */
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The count is read live from list, so after queryAll only notifyDataSetChanged is
			// needed.
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View arg1, ViewGroup arg2) {
			View v=null;
			// The first row uses a different layout. Every row is inflated fresh and never reused,
			// so checkbox state comes only from the row's mark in checkID.
			if(position==0){
				v=LayoutInflater.from(SFCTrack.this).inflate(R.layout.track_list_item_top, null);
			}else{
				v=LayoutInflater.from(SFCTrack.this).inflate(R.layout.track_list_item, null);
			}
			TextView tv=(TextView) v.findViewById(R.id.tv);
			tv.setText(list.get(position));
			// Outside edit mode the checkbox and image keep their layout visibility.
			if(isedit){
				CheckBox c=(CheckBox) v.findViewById(R.id.checkBox);
				ImageView img=(ImageView) v.findViewById(R.id.img);
				c.setVisibility(View.VISIBLE);
				img.setVisibility(View.GONE);
				// checkID is updated through this listener and by select-all. setChecked below
				// shows the row's mark, so a row rebuilt by scrolling keeps its state.
				c.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked){
							checkID[position]=1;
						}else{
							checkID[position]=0;
						}
					}
				});	
				// Set after the listener is attached, so the listener writes the same mark back;
				// for checkID = [0,1], row 1 is shown checked and its mark stays 1.
				c.setChecked(checkID[position]==1);
					
			}
			return v;
		}		
	}
	/**
	 * Inserts one row with no duplicate check; the handler checks list before calling it.
	 */
	private void savaTrackNum(String track_num){
		ContentValues values=new ContentValues();
		values.put("track_num", track_num);
		db.insert("table_track", null, values);
	}
	@SuppressWarnings("deprecation")
	private void queryAll(){
		list=new ArrayList<String>();
		Cursor cursor=db.query("table_track", null, null, null, null, null, null);
		if(cursor.moveToFirst()){
			do{
				String str=cursor.getString(cursor.getColumnIndex("track_num"));
				list.add(str);
			}while(cursor.moveToNext());
		}
		cursor.close();
	}
	/**
	 * Issues one delete per number; each call removes all rows with that exact number, and an
	 * empty array deletes nothing.
	 */
	public void  deleteByTrackNum( SQLiteDatabase db,String[] track_num) {  
	        for(int i=0;i<track_num.length;i++){  
	        	db.delete("table_track","track_num=?",new String[]{ track_num[i]});  
	        }  
	}   
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen with the exit animation.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(dbAdapter!=null){
			dbAdapter.close();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// strResult is read here and cleared, so a scanned result fills the field only once; it
		// must not be null for this check.
		if(!MybarcodeActivity.strResult.equals("")){
			et1.setText(MybarcodeActivity.strResult);
			MybarcodeActivity.strResult="";
		}
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// The edit footer row after the saved numbers is no record.
		if(arg2==list.size()){
			return;
		}
		// Looks up the tapped saved number; arg2 indexes list directly.
		list_info=new ArrayList<TrackBean>();
		list_base=new ArrayList<String>();
		popuShow();
		MyTool.getDataWithoutXml(MyConfig.TRACK+list.get(arg2), handler);
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		return false;
	}
	/**
	 * Handles the footer's select-all, delete and cancel taps while in edit mode.
	 */
	class MyClick implements OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_selectall:
				checkAll=true;
				// Marks every row, then redraws so every checkbox shows checked.
				Arrays.fill(checkID, 1);
				adapter.notifyDataSetChanged();
				break;
			case R.id.tv_delete:
				tv_delete();
				break;
			case R.id.tv_cancel:
				// Leaves edit mode the same way onClick does for other buttons.
				checkID=new int[list.size()];
				listView.removeFooterView(footView);
				isedit=false;
				checkAll=false;
				tvEdit.setText("编辑");
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}			
		}	
	}
	/**
	 * Asks for confirmation only when at least one row is marked; otherwise shows a hint.
	 */
	private void tv_delete(){
		boolean bool=false;	
		for(int i=0;i<checkID.length;i++){
			if(checkID[i]!=0){
				bool=true;
				break;
			}
		}
		if(!bool){
			MyTool.ToastShow(this, "请选择要删除的用户");
		}else{
			deleteDialogShow();
		}
	}
	private void deleteDialogShow(){
		// On confirm, collects the numbers whose mark is 1, deletes them, reloads list and leaves
		// edit mode; for list [A,B,C] and checkID [1,0,1], A and C are deleted, list becomes [B]
		// and checkID becomes [0].
		new AlertDialog.Builder(this).setTitle("确认删除")
		  .setMessage("删除所选账户 ? ")
		  .setPositiveButton("确认", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
			   ArrayList<String> myList=new ArrayList<String>();
			    for(int i=0;i<checkID.length;i++){
					if(checkID[i]==1){
						myList.add(list.get(i));
					}
				}
			    String [] track_num=new String[myList.size()];
			    for(int i=0;i<myList.size();i++){
			    	track_num[i]=myList.get(i);
			    }
			    deleteByTrackNum(db, track_num);
			    isedit=false;
				checkAll=false;
				queryAll();
				// When nothing is left, the no-info text is shown in place of the list.
				if(list.size()==0){					
					MyTool.ToastShow(SFCTrack.this, "您还没有查询记录");
					checkID=new int[list.size()];	
					tvEdit.setText("编辑");
					listView.removeFooterView(footView);
					tv_noinfo.setVisibility(View.VISIBLE);
				}else{
					checkID=new int[list.size()];	
					tvEdit.setText("编辑");
					listView.removeFooterView(footView);
					adapter.notifyDataSetChanged();
				}			
		   }
		  })
		  .setNegativeButton("取消", null)
		  .show();
	}
	
}
