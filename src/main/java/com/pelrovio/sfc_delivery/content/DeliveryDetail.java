/*
 * Requests one pickup bill in onCreate and keeps a loading cover with a frame animation on screen
 * until handler runs. The reply either produces a toast or fills three TextViews with
 * Base64-decoded values.
 */
package com.pelrovio.sfc_delivery.content;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrovio.adapter.Base64Coder;
import com.pelrovio.cover.R;
import com.pelrovio.tab.content.UserActivity;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;
import com.pelrovio.url.MyUrl;

/**
 * 提货单详情: H 为提货单id
 */
public class DeliveryDetail extends Activity {
	private LinearLayout coverLine;
	private TextView tv1, tv2, tv3;
	private AnimationDrawable loadingAnimation;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Hidden before the result is checked, so the cover never stays up, whatever came
			// back.
			coverLine.setVisibility(View.GONE);
			if (msg.arg1 == MyConfig.MSG_FAILED) {
				MyTool.ToastShow(DeliveryDetail.this, "连接超时");
			} else if (msg.what == MyConfig.MSG_FAILED_CONTENT) {
				MyTool.ToastShow(DeliveryDetail.this, msg.getData().getString(MyConfig.TAG));
			} else if (msg.arg1 == MyConfig.MSG_SUCCESS) {
				tv1.setText(get("pickup_code"));
				tv2.setText(get("pickup_date"));
				tv3.setText(get("number"));
			}
		}
	};

	/**
	 * Decodes the text of the first element named tag in MyTool.root; the reply must contain that
	 * tag.
	 */
	private String get(String tag) {
		return Base64Coder.decodeString(MyTool.root.getElementsByTagName(tag).item(0).getTextContent());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.delivery_detail);
		coverLine = (LinearLayout) findViewById(R.id.coverLine);
		tv1 = (TextView) findViewById(R.id.tv1);
		tv2 = (TextView) findViewById(R.id.tv2);
		tv3 = (TextView) findViewById(R.id.tv3);
		ImageView img = (ImageView) findViewById(R.id.img);
		loadingAnimation = (AnimationDrawable) img.getBackground();
		// The animation starts from a pre-draw callback because starting it before the view is
		// attached to a window has no effect; returning true lets drawing proceed.
		img.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				loadingAnimation.start();
				return true;
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				MyTool.MyAnim(DeliveryDetail.this, MyConfig.EXIT_NORMAL);
			}
		});
		// Sent last in onCreate, after every view field handler uses has been assigned.
		MyTool.getData(MyUrl.DELIVERY, MyTool.writeXml(
				new String[] { "user_code", "user_token", "user_key", "pickup_bill_id" },
				new String[] { UserActivity.currentUserName, UserActivity.user_token, UserActivity.user_key,
						getIntent().getStringExtra("H") }), handler);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
