/*
 * Shows the operation history of one order, whose code arrives in the "H" intent extra. onCreate
 * wires the views and adapter, then getData starts a worker thread that builds an XML request from
 * the UserActivity credentials and the order code, POSTs it and parses the XML reply. The worker
 * stores the parsed values in str1–str5 and listBean, then posts a message to the main-thread
 * handler. The handler gets arg1 10 when records exist, 11 when none exist, or
 * MyConfig.MSG_FAILED, and it fills the views and hides the loading cover.
 */
package com.pelrovio.sfc_order.content;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.adapter.Base64Coder;
import com.pelrovio.bean.Order_Detail_4_Bean;
import com.pelrovio.cover.R;
import com.pelrovio.tab.content.UserActivity;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class OrderDetail4 extends Activity {
	private LinearLayout line_nothing,coverLine ;	
	private ListView listView;
	private MyAdapter adapter;
	private ArrayList<Order_Detail_4_Bean> listBean;
	private AnimationDrawable loadingAnimation;	
	private ImageView img;
	private TextView tv1,tv2,tv3,tv4,tv5;
	private String str1,str2,str3,str4,str5;
	private String order_code="";
	/**
	 * Created in a field initializer while the activity is built on the main thread, so
	 * handleMessage runs there and may touch views the worker thread must not.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			// The four header texts are written for every outcome, so on failure they show
			// whatever the fields held at that moment.
			tv1.setText(str1);
			tv2.setText(str2);
			tv3.setText(str3);
			tv4.setText(str4);
			// Hidden on every path, including failure, so the loading cover never stays over the
			// screen.
			coverLine.setVisibility(View.INVISIBLE);
			if(msg.arg1==10){
				listView.setVisibility(View.VISIBLE);
				// str5 is the decoded "count" element, assigned only on the path that sends arg1
				// 10.
				tv5.setText("操作信息:  共( "+str5+" )次");	
				adapter.notifyDataSetChanged();
			}
			// Sent when the reply contains no "user_name" element at all.
			if(msg.arg1==11){
				tv5.setText("操作信息:  共( 0 )次");				
				listView.setVisibility(View.GONE);
				line_nothing.setVisibility(View.VISIBLE);
				Toast.makeText(OrderDetail4.this, "暂无操作信息", Toast.LENGTH_SHORT).show();
			}			
			if(msg.arg1==MyConfig.MSG_FAILED){
				Toast.makeText(OrderDetail4.this, "网络连接超时", Toast.LENGTH_SHORT).show();
			}
		}		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.order_detail_4);
		Intent intent=getIntent();
		order_code=intent.getStringExtra("H");
		// init must run first: the handler and the worker use the views, the adapter and listBean
		// that it creates.
		init();
		getData();
	}

	private void init() {
		adapter=new MyAdapter();
		listBean=new ArrayList<Order_Detail_4_Bean>();
		tv1=(TextView) findViewById(R.id.tv1);
		tv2=(TextView) findViewById(R.id.tv2);
		tv3=(TextView) findViewById(R.id.tv3);
		tv4=(TextView) findViewById(R.id.tv4);
		tv5=(TextView) findViewById(R.id.tv5);
		
		coverLine=(LinearLayout) findViewById(R.id.coverLine);
		line_nothing=(LinearLayout) findViewById(R.id.line_nothing);
		
		img=(ImageView) findViewById(R.id.img);		
		listView=(ListView) findViewById(R.id.myList);
		listView.setAdapter(adapter);
		// The cast requires the img background to be an AnimationDrawable. Starting it from a
		// pre-draw listener means it starts once the view is about to draw; returning true lets
		// every draw proceed.
		loadingAnimation=(AnimationDrawable) img.getBackground();
		ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				loadingAnimation.start();
				return true;

			}
		};
		img.getViewTreeObserver().addOnPreDrawListener(opdl);
		
	}
	public void getData(){	
		// Network work runs off the main thread, because Android rejects network calls on it;
		// results reach the UI only through handler.
		new Thread(){
			public void run() {
				String xml=writeXml();
				post(xml);	
			};			
		}.start();
	}
	/**
	 * Produces root with user_code, user_token, user_key, order_code and partialTeam (always "3")
	 * children, in that order. A serializer error becomes a RuntimeException, which nothing in
	 * run() catches.
	 */
	public String writeXml() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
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
			serializer.text("3");
			serializer.endTag("", "partialTeam");
			
			serializer.endTag("", "root");
			serializer.endDocument();	
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	public void post(String xml) {
		try {
			URL url = new URL("https://www.shipping.example/order/order-mobile/info");
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setRequestMethod("POST");
			OutputStream outputStream = httpUrlConnection.getOutputStream();
			PrintWriter printWriter = new PrintWriter(outputStream);
			// println adds a line terminator after the XML body; flush pushes it out before the
			// response is read.
			printWriter.println(xml);
			printWriter.flush();
			outputStream.close();
			printWriter.close();
			InputStream inputStream = httpUrlConnection.getInputStream();
			DocumentBuilderFactory documentBuilderFactory = MyTool.newDocumentBuilderFactory();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document doc = documentBuilder.parse(inputStream);
			Element root = doc.getDocumentElement();					
			// Each header value is the first element with that tag anywhere under root,
			// Base64-decoded. A missing tag makes item(0) null, and the resulting exception ends
			// in the MSG_FAILED branch.
			str1=Base64Coder.decodeString(root.getElementsByTagName("e_signature").item(0).getTextContent());
			str2=Base64Coder.decodeString(root.getElementsByTagName("is_return").item(0).getTextContent());
			str3=Base64Coder.decodeString(root.getElementsByTagName("with_battery").item(0).getTextContent());
			str4=Base64Coder.decodeString(root.getElementsByTagName("evaluate").item(0).getTextContent());
			NodeList nodeList1=root.getElementsByTagName("user_name");
			// Any "user_name" element in the reply marks the record list as present.
			if(nodeList1.getLength()!=0){
			str5=Base64Coder.decodeString(root.getElementsByTagName("count").item(0).getTextContent());
			// Each "key" element is one record; its fields are looked up inside that element only.
			NodeList nodeList=root.getElementsByTagName("key");
			System.out.println(nodeList.getLength()+"-------length------");
			for(int i=0;i<nodeList.getLength();i++){
				Order_Detail_4_Bean bean=new Order_Detail_4_Bean();
				Element element=(Element) nodeList.item(i);
				bean.user_name=Base64Coder.decodeString(element.getElementsByTagName("user_name").item(0).getTextContent());
				bean.add_time=Base64Coder.decodeString(element.getElementsByTagName("add_time").item(0).getTextContent());
				bean.content=Base64Coder.decodeString(element.getElementsByTagName("content").item(0).getTextContent());
				// Rows go into the list the adapter reads; getData runs once per onCreate, so the
				// list is never cleared.
				listBean.add(bean);
			}			
			
			Message msg=new Message();
			msg.arg1=10;
			handler.sendMessage(msg);
			inputStream.close();
			}
			else{
				Message msg=new Message();
				msg.arg1=11;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {			
			Message msg=new Message();
			msg.arg1=MyConfig.MSG_FAILED;
			handler.sendMessage(msg);
		}
	}	
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return listBean.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused. tv0 is 1-based,
			// so position 0 is labelled as operation 1.
			View v = LayoutInflater.from(OrderDetail4.this).inflate(R.layout.order_detail_4_item, null);
			TextView tv0 = (TextView) v.findViewById(R.id.tv0);
			TextView tv1 = (TextView) v.findViewById(R.id.tv1);
			TextView tv2 = (TextView) v.findViewById(R.id.tv2);
			TextView tv3 = (TextView) v.findViewById(R.id.tv3);			
			tv0.setText("第"+(position+1)+"次操作详情");
			tv1.setText(listBean.get(position).user_name);
			tv2.setText(listBean.get(position).add_time);
			tv3.setText(listBean.get(position).content);
			return v;
		}
	}
}
