/*
 * onCreate starts a thread that posts the credentials and the order code from extra "H" to
 * MyUrl.ORDER_INFO. post then Base64-decodes each tag into the same slot of values and messages
 * handler, which runs on the main thread, hides the cover and copies values into tvs by index, or
 * shows a toast on failure. tags, values and tvs must keep the same length and order.
 */
package com.pelrovio.sfc_order.content;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.adapter.Base64Coder;
import com.pelrovio.cover.R;
import com.pelrovio.tab.content.UserActivity;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;
import com.pelrovio.url.MyUrl;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 基本信息: 订单号, 收件人, 目的国家, 收件人地址, 收件人电话
 */
public class OrderDetail1 extends Activity {
	private TextView[] tvs;
	/**
	 * Index i of tags fills values[i] and then tvs[i], so "country_name" ends up in tv3.
	 */
	private String[] tags = { "order_code", "recipient_name", "country_name", "recipient_address", "recipient_phone" };
	private String[] values = new String[tags.length];
	private String order_code = "";
	private LinearLayout coverLine;
	private AnimationDrawable frameAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail_1);
		order_code = getIntent().getStringExtra("H");
		coverLine = (LinearLayout) findViewById(R.id.coverLine);
		ImageView img = (ImageView) findViewById(R.id.img);
		frameAnimation = (AnimationDrawable) img.getBackground();
		img.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				frameAnimation.start();
				return true;
			}
		});
		tvs = new TextView[] { (TextView) findViewById(R.id.tv1), (TextView) findViewById(R.id.tv2),
				(TextView) findViewById(R.id.tv3), (TextView) findViewById(R.id.tv4), (TextView) findViewById(R.id.tv5) };
		// post blocks on network I/O, so it runs on its own thread here.
		new Thread() {
			public void run() {
				post(MyTool.writeXml(new String[] { "user_code", "user_token", "user_key", "order_code", "partialTeam" },
						new String[] { UserActivity.currentUserName, UserActivity.user_token, UserActivity.user_key, order_code, "1" }));
			}
		}.start();
	}

	/**
	 * Created on the main thread while the activity is constructed, so its messages are handled
	 * there and may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 10 is the success code set at the end of post.
			if (msg.arg1 == 10) {
				coverLine.setVisibility(View.INVISIBLE);
				for (int i = 0; i < tvs.length; i++) {
					tvs[i].setText(values[i]);
				}
			}
			if (msg.arg1 == MyConfig.MSG_FAILED) {
				coverLine.setVisibility(View.INVISIBLE);
				Toast.makeText(OrderDetail1.this, "网络连接超时", Toast.LENGTH_SHORT).show();
			}
		}
	};

	// xml提交
	public void post(String xml) {
		try {
			HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(MyUrl.ORDER_INFO).openConnection();
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setRequestMethod("POST");
			OutputStream os = httpUrlConnection.getOutputStream();
			PrintWriter printWriter = new PrintWriter(os);
			// println sends the xml followed by a line separator, encoded with the platform
			// default charset.
			printWriter.println(xml);
			printWriter.flush();
			printWriter.close();
			InputStream inputStream = httpUrlConnection.getInputStream();
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// 不解析外部实体
			documentBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Element root = documentBuilder.parse(inputStream).getDocumentElement();
			for (int i = 0; i < tags.length; i++) {
				// All values are written before sendMessage, and the message queue makes them
				// visible to the main thread.
				values[i] = Base64Coder.decodeString(root.getElementsByTagName(tags[i]).item(0).getTextContent());
			}
			inputStream.close();
			Message msg = new Message();
			msg.arg1 = 10;
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.arg1 = MyConfig.MSG_FAILED;
			handler.sendMessage(msg);
		}
	}
}
