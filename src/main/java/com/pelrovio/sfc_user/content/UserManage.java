/*
 * Lists the account names stored in the table_user table of user.db and lets the user switch
 * accounts, add one through the login screen, or delete several at once. The current account is
 * kept under "user_name" in the "h" shared preferences; it is read once at start-up and written
 * when a row is picked. The list has one extra row after the accounts: it opens the login screen
 * in normal mode, and in edit mode it holds cancel, select-all and delete. Marks live in the int
 * array ids, indexed like the account list, and every delete reloads the list and resets the
 * marks. If no accounts remain, back goes to the home screen and closes the other tracked
 * activities.
 */
package com.pelrovio.sfc_user.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrovio.adapter.DBAdapter;
import com.pelrovio.cover.R;
import com.pelrovio.guide.SFCHome;
import com.pelrovio.login.SFCLogin;
import com.pelrovio.tab.ClientActivity;
import com.pelrovio.tool.MyApplication;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

import java.util.ArrayList;
import java.util.Arrays;

public class UserManage extends Activity implements OnClickListener,OnItemClickListener{

	/**
	 * Account names in table order; queryAll replaces the whole list, and row positions and ids
	 * indexes follow it.
	 */
	private ArrayList<String> list;
	private DBAdapter dbAdapter;
	private SQLiteDatabase db;
	private Button btn_back,btn_edit;
	private ListView account_list;
	private MyAdapter adapter;
	/**
	 * Mark flags, 1 for marked and 0 for not; the length must match list.size(), so it is rebuilt
	 * whenever the list or the mode changes.
	 */
	private int ids[];	
	private boolean isEdit=false,selectAll=false,noData=false;
	/**
	 * May be null when no account has been saved.
	 */
	private String current_userName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_manage);
		init();
		MyApplication.getInstance().addActivity(this);
	}
	
	public void init(){
		setCurrentUserName();
		dbAdapter=new DBAdapter(this, "user.db", null, 1);
		db=dbAdapter.getReadableDatabase();
		// The list has to be loaded before the adapter exists, because getCount reads list.size().
		queryAll(db, "table_user");
		if(list.size()==0){
			noData=true;
		}
		account_list=(ListView) findViewById(R.id.account_list);
		btn_edit=(Button) findViewById(R.id.btn_edit);
		btn_back=(Button) findViewById(R.id.back);
		adapter=new MyAdapter();
		account_list.setAdapter(adapter);
		account_list.setOnItemClickListener(this);
		btn_back.setOnClickListener(this);
		btn_edit.setOnClickListener(this);
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){	
			// With no accounts left, back opens the home screen and exitCurrentAll closes the
			// other activities registered with MyApplication.
			if(list.size()==0){
				Intent intent=new Intent(UserManage.this,SFCHome.class);
				startActivity(intent);
				finish();
				MyApplication.getInstance().exitCurrentAll();
				return super.onKeyDown(keyCode, event);
			}	
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
		}
		return super.onKeyDown(keyCode, event);
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			if(list.size()==0){
				Intent intent=new Intent(UserManage.this,SFCHome.class);
				startActivity(intent);
				finish();
				MyApplication.getInstance().exitCurrentAll();
				return;
			}	
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
			break;
		case R.id.btn_edit:
			if(noData){
				MyTool.ToastShow(UserManage.this,"暂时没有用户,无法编辑");
				return;
			}
			// A new zeroed array clears every mark each time edit mode is entered or left.
			ids=new int[list.size()];
			selectAll=false;
			// Toggles the mode; the adapter then redraws the last row and the checkboxes.
			isEdit=!isEdit?true:false;
			adapter.notifyDataSetChanged();
			break;

		default:
			break;
		}	
	}

	private void recover(){
		ids=new int[list.size()];
		selectAll=false;
		isEdit=false;
		adapter.notifyDataSetChanged();
	}
	
	public void deleteByUserName(SQLiteDatabase db,String[] userCodes){
		for(int i=0;i<userCodes.length;i++){
			// Issues one delete per name with a bound argument; a name not in the table deletes
			// nothing.
			db.delete("table_user", "user_name=?",  new String[]{userCodes[i]});
		}
	}
	
	private void deleteDialogShow(){
		new AlertDialog.Builder(this).
                setTitle("确认删除").
                setMessage("删除所选账户 ? ").
                setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    	// Marked indexes are turned into names, e.g. list [a, b, c] with ids [0,
                    	// 1, 1] gives [b, c].
                    	ArrayList<String> myList=new ArrayList<String>();
                    	for(int i=0;i<ids.length;i++){
                    		if(ids[i]==1){
                    			myList.add(list.get(i));
                    		}
                    	}
                    	String[] userCodes=new String[myList.size()];
                    	for(int i=0;i<myList.size();i++){
                    		userCodes[i]=myList.get(i);
                    		// Deleting the current account clears every key in the "h"
                    		// preferences, not only user_name.
                    		if(userCodes[i].equals(current_userName)){
                    			deleteUserName();
                    		}
                    	}
                    	deleteByUserName(db, userCodes);
                    	// The list is reloaded before recover, so recover sizes ids to the new
                    	// account count.
                    	queryAll(db, "table_user");
                    	if(list.size()==0){
                			noData=true;
                		}
                    	recover();
                    }
                }).
                setNegativeButton("取消", null).
                show();
	}
	
	public void queryAll(SQLiteDatabase db,String table){
		list=new ArrayList<String>();
		// Reads every row of the table, but only the user_name column is used; an empty table
		// leaves an empty list.
		Cursor cursor=db.query(table, null, null, null, null,null,null);
		if(cursor.moveToFirst()){
			do{
				String str=cursor.getString(cursor.getColumnIndex("user_name"));
				list.add(str);
			}while(cursor.moveToNext());
		}
		cursor.close();
	}
	
	class MyClick implements OnClickListener{
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_delete:
				boolean bool=false;
				// Delete goes ahead only if at least one flag is set; otherwise a toast asks the
				// user to pick accounts.
				for(int i=0;i<ids.length;i++){
					if(ids[i]!=0){
						bool=true;
						break;
					}
				}
				if(!bool){
					MyTool.ToastShow(UserManage.this, "请选择要删除的用户");
					return;
				}
				deleteDialogShow();
				break;
			case R.id.tv_selectall:
				// Every account is marked, also those not on screen; redrawn rows show the marks.
				selectAll=true;
				Arrays.fill(ids, 1);
				adapter.notifyDataSetChanged();
				break;
			case R.id.tv_cancel:
				recover();
				break;
			default:
				break;
			}
		}
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(dbAdapter!=null){
			dbAdapter.close();
		}
	}

	public void setCurrentUserName(){
		current_userName=getSharedPreferences("h", Context.MODE_PRIVATE).getString("user_name", null);	
	}
	
	public class MyAdapter extends BaseAdapter{

		// one extra row at the end for the add / edit operations
		@Override
		public int getCount() {
			return list.size()+1;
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
		public View getView(int position, View v, ViewGroup parent) {
			View view=null;
			LayoutInflater inflater=LayoutInflater.from(UserManage.this);
			// The position just past the accounts is the extra row, so positions 0 to size-1 are
			// always accounts.
			if(position==list.size()){
				if(isEdit){
					view=inflater.inflate(R.layout.user_manage_operate, null);
					TextView tv_cancel=(TextView) view.findViewById(R.id.tv_cancel);
					TextView tv_delete=(TextView) view.findViewById(R.id.tv_delete);
					TextView tv_selectall=(TextView) view.findViewById(R.id.tv_selectall);
					
					// Each button gets its own MyClick, which works on the activity's ids and
					// list.
					tv_cancel.setOnClickListener(new MyClick());
					tv_delete.setOnClickListener(new MyClick());
					tv_selectall.setOnClickListener(new MyClick());
				}else{
					view=inflater.inflate(R.layout.user_manage_add, null);
				}
			}else{
				view=inflater.inflate(R.layout.user_manage_item, null);
				TextView tv_user_name=(TextView) view.findViewById(R.id.tv_user_name);
				ImageView img_select=(ImageView) view.findViewById(R.id.img_select);
				ImageView img_right=(ImageView) view.findViewById(R.id.imageView2);
				tv_user_name.setText(list.get(position));
				// The icon marks the account that matches the saved current name.
				if(list.get(position).equals(current_userName)){
					img_select.setImageResource(R.drawable.user_select);
				}else{
					img_select.setImageResource(R.drawable.user_unselect);
				}
				
				if(isEdit){
					// In edit mode the arrow is hidden but keeps its space, and the checkbox takes
					// its place.
					img_right.setVisibility(View.INVISIBLE);
					CheckBox cb=(CheckBox) view.findViewById(R.id.checkBox);
					cb.setVisibility(View.VISIBLE);
					
					// The listener keeps ids in step with the box, and setChecked below shows the
					// row's flag, so a row rebuilt by scrolling keeps its state.
					cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if(isChecked){
								ids[position]=1;
							}else{
								ids[position]=0;
							}
						}
					});
					cb.setChecked(ids[position]==1);
				}
			}
			
			return view;
		}		
	}
	
	public void setUserName(String user_name){
		SharedPreferences pref=getSharedPreferences("h", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=pref.edit();
		editor.putString("user_name", user_name);
		// commit writes synchronously, so the new name is stored before the next screen starts.
		editor.commit();
	}
	
	public void deleteUserName(){
		SharedPreferences pref=getSharedPreferences("h", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=pref.edit();
		// clear empties the whole "h" file.
		editor.clear();
		editor.commit();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The extra row opens the login screen only outside edit mode; in edit mode its own
		// buttons handle taps.
		if(position==list.size()){
			if(!isEdit){
				Intent intent=new Intent(this,SFCLogin.class);
				startActivity(intent);
				MyTool.MyAnim(UserManage.this, MyConfig.ENTER_NORMAL);
			}
		}else{
			// Saves the tapped name as the current account, then starts ClientActivity with
			// CLEAR_TOP and closes this screen.
			setUserName(list.get(position));
			Intent intent=new Intent(UserManage.this,ClientActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
}
