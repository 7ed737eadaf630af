/*
 * Shows the details of one event. It reads an event id and a category code from the launching
 * intent, then posts an XML request on a worker thread. The request is built from the current
 * user's credentials and that id. The worker decodes the Base64 fields and the attachment list
 * from the XML reply and stores the strings in fields. It then sends a message to the handler,
 * which copies them into the text views and fills the attachment grid on the main thread. Any
 * failure in the request or the parsing ends in one failure message instead.
 */
package com.pelrovio.sfc_affairs.content;

import android.app.Activity;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.adapter.Base64Coder;
import com.pelrovio.bean.AttachBean;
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

public class Detail1 extends Activity{
	private LinearLayout coverLine;
	private TextView tv1;
	private TextView tv2;
	private TextView tv3;
	private TextView tv4;
	private TextView tv5;
	private TextView tv6;
	private View djlx1;
	private LinearLayout djlx;
	private AnimationDrawable animation;
	private ImageView img;
	private ArrayList<AttachBean> attachList;
	private GridView gridView;
	private String event_id;
	private TextView tv_show;
	private String dafenlei;
	/**
	 * True when the category code is not 2, 3, 4 or 5. It is set once in init and read by post to
	 * decide whether event_d_type is parsed.
	 */
	private boolean bool = false;
	private ArrayList<String> values;
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// Code 10 means post finished. Every field below was assigned before the message was
			// sent, so they are complete here.
			if(msg.arg1==10){
				coverLine.setVisibility(View.INVISIBLE);
				// event_d_type stays empty when bool is false, so tv1 is left untouched in that
				// case.
				if(!event_d_type.equals("")){
					tv1.setText(event_d_type);
				}
				tv2.setText(event_class);
				tv3.setText(status);
				tv4.setText(login_id);
				tv5.setText(description);
				tv6.setText(add_time);
				// The message object is the list built in post. It is added into attachList, the
				// list MyAdapter reads, and the notify then redraws the grid.
				attachList.addAll((ArrayList<AttachBean>) msg.obj);
				((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
				// tv_show stays visible only when the reply carried no key elements.
				if(attachList.size()!=0){
					tv_show.setVisibility(View.GONE);
				}
			}
			// Any exception in post arrives here, including one from a missing tag, so the loading
			// cover is hidden on both outcomes.
			if(msg.arg1==MyConfig.MSG_FAILED){
				coverLine.setVisibility(View.INVISIBLE);
				Toast.makeText(Detail1.this, "网络连接超时", Toast.LENGTH_SHORT).show();
			}
		};
	};
	/****
	 * 接口传回来的数据
	 */
	private String event_d_type = "";
	private String event_class = "";
	private String status = "";
	private String login_id = "";
	private String description = "";
	private String add_time = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.affairs_detail_1);
		// Extra F is a list whose first item is the event id and whose second is the category
		// code. Both must be present or get throws.
		values = getIntent().getStringArrayListExtra("F");
		event_id = values.get(0);
		dafenlei = values.get(1);
		// init must run after dafenlei is set, because it reads it. It must also run before the
		// thread starts, because the handler uses the views it looks up.
		init();
		// The request runs off the main thread since Android forbids network calls there; results
		// come back only through handler.
		new Thread(){
			public void run() {
				getData();
			};
		}.start();
	}
	public void init(){
		attachList = new ArrayList<AttachBean>();
		gridView = (GridView) findViewById(R.id.grid_attach);
		gridView.setAdapter(new MyAdapter());
		coverLine = (LinearLayout) findViewById(R.id.coverLine);
		tv_show = (TextView) findViewById(R.id.tv_show);
		tv1 = (TextView) findViewById(R.id.tv1);
		tv2 = (TextView) findViewById(R.id.tv2);
		tv3 = (TextView) findViewById(R.id.tv3);
		tv4 = (TextView) findViewById(R.id.tv4);
		tv5 = (TextView) findViewById(R.id.tv5);
		tv6 = (TextView) findViewById(R.id.tv6);
		img = (ImageView) findViewById(R.id.img);
		animation = (AnimationDrawable) img.getBackground();
		djlx = (LinearLayout) findViewById(R.id.djlx);
		djlx1 = findViewById(R.id.djlx1);
		// Category codes 2, 3, 4 and 5 hide the two djlx views. For example, 3 hides them and
		// clears bool, while 1 keeps them and sets bool.
		if(!dafenlei.equals("2")&&!dafenlei.equals("3")&&!dafenlei.equals("4")&&!dafenlei.equals("5")){
			bool = true;
		} else {
			djlx.setVisibility(View.GONE);
			djlx1.setVisibility(View.GONE);
			bool = false;
		}
		// The animation is started from a pre-draw callback, so it starts once the image is
		// actually being drawn. Returning true lets each frame draw, and the listener stays
		// registered.
		ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
            	animation.start();
                return true;
            }
        };
        img.getViewTreeObserver().addOnPreDrawListener(opdl);
	}
	/**
	 * 将数据发送给服务器，获取服务器返回的值
	 */
	public void getData(){
		// Runs entirely on the calling thread, which is the worker started in onCreate.
		String msg = writeXml();
		post(msg);
	}
	/**
	 * 
	 * 准备将要传递的数据
	 * @return  要传给服务器的XML文档字符串
	 */
	public String writeXml(){
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try{
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8",true);
			// The request carries the user code, token and key held statically in UserActivity,
			// plus the event id, each as a child text element of root.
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
				serializer.startTag("", "eventId");
					serializer.text(event_id);
				serializer.endTag("", "eventId");
			serializer.endTag("", "root");
			serializer.endDocument();
			return writer.toString();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	/**
	 * 将数据提交给服务器
	 * @param s 要提交的数据
	 */
	public void post(String s){
		try{
			URL url = new URL("https://www.eventdesk.example/event/event-mobile/attachment");
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setRequestMethod("POST");
			OutputStream os = httpUrlConnection.getOutputStream();
			PrintWriter printWriter = new PrintWriter(os);
			// println appends a line separator after the XML. The writer is flushed before the
			// stream is closed so the body is sent.
			printWriter.println(s);
			printWriter.flush();
			os.close();
			printWriter.close();
			// Reading the input stream completes the request; an HTTP error or timeout throws here
			// and ends in the catch below.
			InputStream is = httpUrlConnection.getInputStream();
			DocumentBuilderFactory documentBuilderFactory = MyTool.newDocumentBuilderFactory();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document doc = documentBuilder.parse(is);
			Element root = doc.getDocumentElement();
			// event_d_type is parsed only for categories whose row is shown; otherwise it keeps
			// its empty default.
			if(bool){
				// Every field is Base64 text. If a tag is absent, item(0) is null, and the
				// resulting exception sends the failure message.
				event_d_type = Base64Coder.decodeString(root.getElementsByTagName("event_d_type").item(0).getTextContent());
			}
			event_class = Base64Coder.decodeString(root.getElementsByTagName("event_class").item(0).getTextContent());
			status = Base64Coder.decodeString(root.getElementsByTagName("status").item(0).getTextContent());
			// The handler tag is stored in login_id and shown in tv4.
			login_id = Base64Coder.decodeString(root.getElementsByTagName("handler").item(0).getTextContent());
			description = Base64Coder.decodeString(root.getElementsByTagName("description").item(0).getTextContent());
			add_time = Base64Coder.decodeString(root.getElementsByTagName("add_time").item(0).getTextContent());
			// Each key element describes one attachment, with a name and a URL. No key elements
			// gives an empty list, which leaves tv_show visible.
			NodeList nodeList = root.getElementsByTagName("key");
			final ArrayList<AttachBean> page=new ArrayList<AttachBean>();
			for(int i =0;i<nodeList.getLength();i++){
				Element element = (Element) nodeList.item(i);
				AttachBean attachBean = new AttachBean();
				attachBean.attachment_name = Base64Coder.decodeString(element.getElementsByTagName("attachment_name").item(0).getTextContent());
				attachBean.attachment_url = Base64Coder.decodeString(element.getElementsByTagName("attachment_url").item(0).getTextContent());
				page.add(attachBean);
			}
			Message msg = new Message();
			msg.arg1=10;
			msg.obj=page;
			handler.sendMessage(msg);
			is.close();
		}catch(Exception e){
			Message msg = new Message();
			msg.arg1=MyConfig.MSG_FAILED;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Adapter over attachList that shows only each attachment's name. It inflates a new row on
	 * every call and ignores convertView. getItem and getItemId return fixed values.
	 */
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return attachList.size();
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
			View v = LayoutInflater.from(Detail1.this).inflate(R.layout.item, null);
			TextView tv = (TextView) v.findViewById(R.id.textView1);
			tv.setText(attachList.get(position).attachment_name);
			return v;
		}
		
	}
}
