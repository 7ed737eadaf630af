/*
 * Shows one order's details. onCreate reads the order code from the launching intent, binds the
 * views, and starts a background thread that serializes a request XML, posts it and parses the
 * reply. The eight decoded reply values are stored in instance fields, and then a message with
 * arg1 10 is sent to the handler. The handler runs on the main thread, hides the loading overlay
 * and copies the fields into the text views. Any exception during the request or parsing sends
 * MyConfig.MSG_FAILED instead, which hides the overlay and shows a timeout toast.
 */
package com.pelrovio.sfc_order.content;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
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

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public class OrderDetail2 extends Activity {
	/**
	 * tv1 to tv8 receive, in this order, the order code, status text, add time, delivery time,
	 * send time, tracking number, total fee and info from the reply.
	 */
	private TextView tv1,tv2,tv3,tv4,tv5,tv6,tv7,tv8;
	private String order_code="";
	/**
	 * These are written by the background thread in post and read by the handler on the main
	 * thread. sendMessage is called only after all eight are assigned, so the handler always sees
	 * a complete set.
	 */
	private String orderCodeText,statusText,addTime,deliveryTime,sendTime,trackingNumber,totalFee,info;
	private ImageView img;
	private LinearLayout coverLine;
	private AnimationDrawable frameAnimation;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail_2);
		// The order code comes from the intent extra "H" and is echoed back to the server as the
		// order_code element.
		order_code=getIntent().getStringExtra("H");
		init();
		getData();
		
	}
	public void init(){
		coverLine=(LinearLayout) findViewById(R.id.coverLine);
		img=(ImageView) findViewById(R.id.img);
		// The image's background must be an AnimationDrawable, or this cast throws and onCreate
		// fails.
		frameAnimation = (AnimationDrawable) img.getBackground(); //获取加载帧动画
		tv1=(TextView) findViewById(R.id.tv1);
		tv2=(TextView) findViewById(R.id.tv2);
		tv3=(TextView) findViewById(R.id.tv3);
		tv4=(TextView) findViewById(R.id.tv4);
		tv5=(TextView) findViewById(R.id.tv5);
		tv6=(TextView) findViewById(R.id.tv6);
		tv7=(TextView) findViewById(R.id.tv7);
		tv8=(TextView) findViewById(R.id.tv8);
		ViewTreeObserver.OnPreDrawListener opdl=new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// This runs before every draw of the image, not just the first, so start is called
				// repeatedly while the listener stays registered. Returning true lets each draw
				// proceed.
				frameAnimation.start();
				return true;
			}
		};
		img.getViewTreeObserver().addOnPreDrawListener(opdl);
		
	}
	
	 /**
	  * The handler is created while the activity is constructed on the main thread, so it is bound
	  * to the main looper and handleMessage may touch views.
	  */
	 private Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				if (msg.arg1==10) {
					coverLine.setVisibility(View.INVISIBLE);
					tv1.setText(orderCodeText);
					tv2.setText(statusText);
					tv3.setText(addTime);
					tv4.setText(deliveryTime);
					tv5.setText(sendTime);
					tv6.setText(trackingNumber);
					tv7.setText(totalFee);
					tv8.setText(info);
				}
				// Every exception caught in post leads here, not only timeouts.
				if (msg.arg1==MyConfig.MSG_FAILED) {
					coverLine.setVisibility(View.INVISIBLE);
					Toast.makeText(OrderDetail2.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				}
			};
		};
	public void getData(){
		new Thread() {
        	public void run() {
        		// writeXml also runs on this background thread, and a RuntimeException from it is
        		// not caught by post.
        		post(writeXml());
        	}
        }.start();
		
	}
	//写XML
		public String writeXml() {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				// The root element holds user_code, user_token and user_key from UserActivity's
				// static fields, followed by order_code and partialTeam.
				serializer.startTag("", "root");
				
				serializer.startTag("", "user_code");
				serializer.text(UserActivity.currentUserName);
				serializer.endTag("", "user_code");

				serializer.startTag("", "user_token");
				serializer.text(UserActivity.user_token);
				serializer.endTag("", "user_token");
				
				serializer.startTag("", "user_key");
				serializer.text(UserActivity.user_key);
				serializer.endTag("", "user_key");

				serializer.startTag("", "order_code");
				serializer.text(order_code);
				serializer.endTag("", "order_code");
				
				serializer.startTag("", "partialTeam");
				// This screen sends partialTeam 0. OrderDetail3 posts to the same address with 2
				// and reads a different reply.
				serializer.text("0");
				serializer.endTag("", "partialTeam");
				
				serializer.endTag("", "root");
				serializer.endDocument();
				return writer.toString();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		//xml提交
		 public void post(String xml) {
			try {
				URL url = new URL("https://www.orderservice.example/order/order-mobile/info");
				HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setDoOutput(true);
				httpUrlConnection.setDoInput(true);
				httpUrlConnection.setRequestMethod("POST");
				OutputStream os = httpUrlConnection.getOutputStream();
				PrintWriter printWriter = new PrintWriter(os);
				printWriter.println(xml);
				printWriter.flush();
				// The request body must be fully written and closed before getInputStream reads
				// the response.
				os.close();
				printWriter.close();

				
				InputStream inputStream = httpUrlConnection.getInputStream();
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				//不解析外部实体
				documentBuilder.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						// Every external entity in the reply resolves to an empty input, so
						// nothing outside the response body is read during parsing.
						return new InputSource(new StringReader(""));
					}
				});
				Document doc = documentBuilder.parse(inputStream);
				Element root = doc.getDocumentElement();
				
				// Each value is the text of the first element with that tag, decoded with
				// Base64Coder. If a tag is missing, item(0) is null and the call throws, so the
				// catch sends MSG_FAILED and the fields are left partly updated.
				orderCodeText=Base64Coder.decodeString(root.getElementsByTagName("order_code").item(0).getTextContent());
				statusText=Base64Coder.decodeString(root.getElementsByTagName("statusLang").item(0).getTextContent());
				addTime=Base64Coder.decodeString(root.getElementsByTagName("add_time").item(0).getTextContent());
				deliveryTime=Base64Coder.decodeString(root.getElementsByTagName("delivery_time").item(0).getTextContent());
				sendTime=Base64Coder.decodeString(root.getElementsByTagName("send_time").item(0).getTextContent());
				trackingNumber=Base64Coder.decodeString(root.getElementsByTagName("tracking_number").item(0).getTextContent());
				totalFee=Base64Coder.decodeString(root.getElementsByTagName("total_fee").item(0).getTextContent());
				info=Base64Coder.decodeString(root.getElementsByTagName("info").item(0).getTextContent());		
				
				 Message msg=new Message();
				 // 10 is the success code that handleMessage checks for.
				 msg.arg1=10; 
				 handler.sendMessage(msg);				
				inputStream.close();
			} catch (Exception e) {
				Message msg=new Message();
				msg.arg1=MyConfig.MSG_FAILED;
				handler.sendMessage(msg);
			}
		}

}
