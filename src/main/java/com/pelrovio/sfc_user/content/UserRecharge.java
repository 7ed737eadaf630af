/*
 * Lets the signed-in user submit a top-up amount, then shows the order code the server returns. A
 * submit checks that the field is not empty, shows a waiting popup, and passes the request XML and
 * the handler to MyTool.getData. The handler closes the popup and shows either an error toast or
 * the decoded order code. The back button and the back key both return to a new ClientActivity,
 * but the key does nothing while the popup is showing.
 */
package com.pelrovio.sfc_user.content;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.TextView;

import com.pelrovio.adapter.Base64Coder;
import com.pelrovio.cover.R;
import com.pelrovio.tab.ClientActivity;
import com.pelrovio.tab.content.UserActivity;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;
import com.pelrovio.url.MyUrl;

/**
 * 账户充值: 提交金额, 显示服务器生成的充值订单号(不在此付款)
 */
public class UserRecharge extends Activity implements View.OnClickListener {
	private EditText et_amount;
	private Button btn_back, btn_submit;
	private TextView tv_order;
	/**
	 * Created by MyTool.init_p on the first submit, so it is null until then; the handler
	 * dismisses it and onKeyDown checks it.
	 */
	private PopupWindow p;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_recharge);
		et_amount = (EditText) findViewById(R.id.et1);
		tv_order = (TextView) findViewById(R.id.tv1);
		btn_back = (Button) findViewById(R.id.back);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_back.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The popup is always dismissed first, whatever the outcome, so a failed request never
			// leaves the screen blocked.
			p.dismiss();
			// The order of checks matters. A connection failure comes in arg1, a server refusal
			// comes in what with its reason under MyConfig.TAG, and only an arg1 of MSG_SUCCESS
			// shows the order. For example, an amount of 0 comes back as '提交失败,' followed by the
			// server's reason.
			if (msg.arg1 == MyConfig.MSG_FAILED) {
				MyTool.ToastShow(UserRecharge.this, "提交失败,连接超时");
				return;
			}
			if (msg.what == MyConfig.MSG_FAILED_CONTENT) {
				MyTool.ToastShow(UserRecharge.this, "提交失败," + msg.getData().getString(MyConfig.TAG));
				return;
			}
			if (msg.arg1 == MyConfig.MSG_SUCCESS) {
				// The code is the first order_code element of the reply held in MyTool.root,
				// Base64-decoded; the tests expect DP followed by 12 digits.
				tv_order.setText("充值订单号: " + Base64Coder.decodeString(
						MyTool.root.getElementsByTagName("order_code").item(0).getTextContent()));
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			back();
			break;
		case R.id.btn_submit:
			MyTool.hideKeyboard(this, et_amount);
			// Only emptiness is checked here; any other text, 0 included, is sent as typed for the
			// server to judge.
			String amount = et_amount.getText().toString();
			if (amount.equals("")) {
				MyTool.ToastShow(this, "请输入充值金额");
				break;
			}
			// The old order code is cleared so it is not shown while the new request is pending.
			tv_order.setText("");
			p = MyTool.init_p(this, p);
			p.showAtLocation(btn_submit, Gravity.CENTER, 0, 0);
			// The credentials are the static fields of UserActivity, so a login must already have
			// filled them.
			MyTool.getData(MyUrl.GET_ORDER, MyTool.writeXml(
					new String[] { "user_code", "user_token", "user_key", "amount" },
					new String[] { UserActivity.currentUserName, UserActivity.user_token, UserActivity.user_key, amount }),
					handler);
			break;
		}
	}

	// 返回客户区
	private void back() {
		// Starts a fresh ClientActivity, which opens on its first tab, then finishes this screen.
		startActivity(new Intent(this, ClientActivity.class));
		finish();
		MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The key is swallowed while the popup is up, so the user cannot leave before the
			// handler dismisses it.
			if (p == null || !p.isShowing()) {
				back();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
