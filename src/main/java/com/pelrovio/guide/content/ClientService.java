/*
 * Shows a contact screen with a back button and a dial row. Tapping the dial row opens the phone
 * dialer with a fixed number. Leaving by the button or the back key calls finish() and then
 * MyTool.MyAnim with MyConfig.EXIT_NORMAL.
 */
package com.pelrovio.guide.content;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelrovio.cover.R;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

public class ClientService extends Activity implements View.OnClickListener{
	private LinearLayout btn_dial;
	private Button btn_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sfc_client);
		init();
	}
	public void init(){
		btn_dial=(LinearLayout)findViewById(R.id.btn_dial);
		btn_back=(Button)findViewById(R.id.back);
		btn_dial.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
			break;
		case R.id.btn_dial:
			try{
			// ACTION_DIAL only opens the dialer with the number filled in and does not place the
			// call. If no activity handles the intent, startActivity throws, and the catch shows a
			// toast instead.
			Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:4000000000"));
			startActivity(intent); 
			}catch(Exception e){
				MyTool.ToastShow(this,"对不起,您的手机暂不支持此功能");
			}
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
		}
		// The back key is still passed to the superclass after finish() and the exit animation.
		return super.onKeyDown(keyCode, event);
	}
}
