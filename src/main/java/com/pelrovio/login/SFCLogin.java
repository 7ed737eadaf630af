/*
 * Login screen. It checks both fields, shows a progress popup and posts userCode, password and ip
 * as XML through MyTool.getData, and handler processes the reply. On success, the name goes into
 * preferences "h", the user's table_user row is replaced with the new token and key, the values
 * are copied into UserActivity's static fields, and ClientActivity opens.
 */
package com.pelrovio.login;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.pelrovio.adapter.DBAdapter;
import com.pelrovio.cover.R;
import com.pelrovio.tab.ClientActivity;
import com.pelrovio.tab.content.UserActivity;
import com.pelrovio.tool.MyApplication;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

public class SFCLogin extends Activity implements View.OnClickListener {
	private EditText et1, et2;
	private Button btn_back, btn_login, btn_register;
	private PopupWindow p;
	private DBAdapter dbAdapter;
	private SQLiteDatabase db;
	/**
	 * Captured at click time and reused by handler, so the stored name is the one actually sent,
	 * even if et1 is edited during the request.
	 */
	private String user_code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sfc_login);
		MyApplication.getInstance().addActivity(this);
		dbAdapter = new DBAdapter(this, "user.db", null, 1);
		db = dbAdapter.getWritableDatabase();
		et1 = (EditText) findViewById(R.id.et1);
		et2 = (EditText) findViewById(R.id.et2);
		btn_back = (Button) findViewById(R.id.back);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_back.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		btn_register.setOnClickListener(this);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs first so the popup closes on every outcome.
			p.dismiss();
			// Timeout is tested on arg1 before the content error on what; a message matching none
			// of the three branches only closes the popup and leaves the user here.
			if (msg.arg1 == MyConfig.MSG_FAILED) {
				MyTool.ToastShow(SFCLogin.this, "登陆失败,连接超时");
				return;
			}
			if (msg.what == MyConfig.MSG_FAILED_CONTENT) {
				MyTool.ToastShow(SFCLogin.this, "登陆失败," + msg.getData().getString(MyConfig.TAG));
				return;
			}
			if (msg.arg1 == MyConfig.MSG_SUCCESS) {
				// Token and key are read from MyTool.root; the reply must contain both tags.
				String user_token = MyTool.root.getElementsByTagName("user_token").item(0).getTextContent();
				String user_key = MyTool.root.getElementsByTagName("user_key").item(0).getTextContent();
				SharedPreferences.Editor editor = getSharedPreferences("h", MODE_PRIVATE).edit();
				editor.putString("user_name", user_code);
				editor.commit();
				// 每个用户只保留一条记录
				db.delete("table_user", "user_name=?", new String[] { user_code });
				ContentValues values = new ContentValues();
				values.put("user_token", user_token);
				values.put("user_key", user_key);
				values.put("user_name", user_code);
				db.insert("table_user", null, values);
				// Other screens read these statics; DeliveryDetail, for example, sends them with
				// each request.
				UserActivity.currentUserName = user_code;
				UserActivity.user_token = user_token;
				UserActivity.user_key = user_key;
				startActivity(new Intent(SFCLogin.this, ClientActivity.class));
				finish();
				MyApplication.getInstance().exitCurrentAll();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
			break;
		case R.id.btn_register:
			startActivity(new Intent(this, SFCRegister.class));
			MyTool.MyAnim(this, MyConfig.ENTER_NORMAL);
			break;
		case R.id.btn_login:
			MyTool.hideKeyboard(this, et1);
			user_code = et1.getText().toString();
			// An empty name or password stops here with a toast, before any popup or request.
			if (user_code.equals("")) {
				MyTool.ToastShow(this, "请输入用户名");
				break;
			}
			if (et2.getText().toString().equals("")) {
				MyTool.ToastShow(this, "请输入密码");
				break;
			}
			p = MyTool.init_p(this, p);
			p.showAtLocation(btn_login, Gravity.CENTER, 0, 0);
			MyTool.getData(MyConfig.LOAD, MyTool.writeXml(new String[] { "userCode", "password", "ip" },
					new String[] { user_code, et2.getText().toString(), "192.168.1.1" }), handler);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While the popup is showing, Back is consumed and ignored, so the screen cannot close
			// mid-request.
			if (p != null && p.isShowing()) {
				return true;
			}
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the helper also closes the database opened in onCreate.
		if (dbAdapter != null) {
			dbAdapter.close();
		}
	}
}
