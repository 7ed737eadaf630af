/*
 * Shows the log entries of one event (user name, time, note) in a list. onCreate takes the event
 * id from the first element of the "F" string list extra. init binds the views and an empty
 * adapter, then starts a worker thread that builds a request with writeXml and sends it with post.
 * post parses the XML reply into OperateBean objects and passes them to the handler on the main
 * thread. The handler appends them to operateList, which the adapter reads, and then either
 * refreshes the list or shows the empty view; a failure hides the loading cover and shows a toast.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.adapter.Base64Coder;
import com.pelrovio.bean.OperateBean;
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

public class Detail3 extends Activity {
	private ImageView img;
	private FrameLayout fram_all;
	private LinearLayout line_nothing, coverLine;
	private ListView myListView;
	private AnimationDrawable loadingAnimation;
	/**
	 * Only element 0 is ever read from this list, and it becomes event_id.
	 */
	private ArrayList<String> values;
	private String event_id;
	/**
	 * Backing list for MyAdapter; it is changed only in handleMessage, so writes and adapter reads
	 * happen on the same thread.
	 */
	private ArrayList<OperateBean> operateList;
	private MyAdapter myAdapter;
	/**
	 * A Handler built without a Looper binds to the thread that creates the activity, which is the
	 * main thread, so handleMessage may touch views even though post sends from the worker thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Code 10 carries the parsed list in obj, and each delivery appends to operateList
			// rather than replacing it.
			if (msg.arg1 == 10) {
				coverLine.setVisibility(View.INVISIBLE);
				operateList.addAll((ArrayList<OperateBean>) msg.obj);
				// The size is checked after the append, so a reply with zero entries hides the
				// whole list frame and shows line_nothing instead.
				if (operateList.size() != 0) {
					myAdapter.notifyDataSetChanged();
				} else {
					fram_all.setVisibility(View.GONE);
					line_nothing.setVisibility(View.VISIBLE);
				}
			}
			// The failure code from MyConfig is sent for any exception in post, whether from the
			// network or from parsing; the list keeps whatever it already held.
			if (msg.arg1 == MyConfig.MSG_FAILED) {
				coverLine.setVisibility(View.INVISIBLE);
				Toast.makeText(Detail3.this, "网络连接超时", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.affairs_log);
		// The starting intent must carry "F" with at least one element; a missing extra gives null
		// and an empty list fails on get(0), both before init runs.
		values = this.getIntent().getStringArrayListExtra("F");
		event_id = values.get(0);
		init();
	}

	public void init() {
		operateList = new ArrayList();
		img = (ImageView) findViewById(R.id.img);
		line_nothing = (LinearLayout) findViewById(R.id.line_nothing);
		fram_all = (FrameLayout) findViewById(R.id.fram_all);
		coverLine = (LinearLayout) findViewById(R.id.coverLine);
		myListView = (ListView) findViewById(R.id.listView1);
		myAdapter = new MyAdapter();
		myListView.setAdapter(myAdapter);
		// The img background set by the layout must be an AnimationDrawable, or this cast throws.
		loadingAnimation = (AnimationDrawable) img.getBackground();
		// Runs before every frame while registered, so start() is called on each draw; returning
		// true lets the frame draw.
		ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				loadingAnimation.start();
				return true;
			}
		};
		img.getViewTreeObserver().addOnPreDrawListener(opdl);
		// The network call runs off the main thread, which Android requires for network I/O; the
		// adapter is already set, so the handler's refresh has a list to update.
		new Thread() {
			public void run() {
				post(writeXml());
			}
		}.start();
	}

	/**
	 * Runs the same request on the calling thread, so it blocks that thread until the reply is
	 * parsed.
	 */
	public void getData() {
		post(writeXml());
	}

	/**
	 * writeXml runs before post's try block, so a RuntimeException from here ends the worker
	 * thread without any failure message and leaves the loading cover showing.
	 */
	public String writeXml() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// Writes an XML declaration with UTF-8 encoding and standalone set to yes.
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

			// 将用户所要选中的"事件id"发过去
			serializer.startTag("", "eventId");
			serializer.text(event_id);
			serializer.endTag("", "eventId");

			serializer.endTag("", "root");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void post(String str) {
		try {
			URL url = new URL("https://www.service.example/event/event-mobile/log-list");
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			// Output must be enabled before getOutputStream, or writing a request body is not
			// allowed.
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setRequestMethod("POST");
			OutputStream os = httpUrlConnection.getOutputStream();
			PrintWriter p = new PrintWriter(os);
			p.println(str);
			p.flush();
			os.close();
			p.close();
			// Waits for the reply; a non-success HTTP status throws an IOException here, which
			// ends in the failure message.
			InputStream is = httpUrlConnection.getInputStream();
			DocumentBuilderFactory documentBuilderFactory = MyTool.newDocumentBuilderFactory();
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document doc = documentBuilder.parse(is);
			// Every "key" element at any depth is one entry, and each must have username, add_time
			// and note children; a missing child makes item(0) null, and the exception discards
			// the whole page.
			NodeList nodeList = doc.getDocumentElement().getElementsByTagName("key");
			final ArrayList<OperateBean> page = new ArrayList<OperateBean>();
			for (int i = 0; i < nodeList.getLength(); i++) {
				OperateBean operateBean = new OperateBean();
				Element element = (Element) nodeList.item(i);
				operateBean.username = Base64Coder.decodeString(element.getElementsByTagName("username").item(0).getTextContent());
				operateBean.add_time = Base64Coder.decodeString(element.getElementsByTagName("add_time").item(0).getTextContent());
				operateBean.note = Base64Coder.decodeString(element.getElementsByTagName("note").item(0).getTextContent());
				page.add(operateBean);
			}
			// The whole page goes out in one message after parsing, so three key elements give one
			// message holding three beans and a single list refresh.
			Message msg = new Message();
			msg.arg1 = 10;
			msg.obj = page;
			handler.sendMessage(msg);
			is.close();

		} catch (Exception e) {
			Message msg = new Message();
			msg.arg1 = MyConfig.MSG_FAILED;
			handler.sendMessage(msg);
		}

	}

	/**
	 * getItem returns null and getItemId returns 0 for every row, so only getCount and getView
	 * carry data.
	 */
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return operateList.size();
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
			// A fresh row is inflated on each call, and tv1, tv2 and tv3 are filled from the entry
			// at position.
			View v = LayoutInflater.from(Detail3.this).inflate(R.layout.affairs_log_item, null);
			TextView tv1 = (TextView) v.findViewById(R.id.tv1);
			TextView tv2 = (TextView) v.findViewById(R.id.tv2);
			TextView tv3 = (TextView) v.findViewById(R.id.tv3);
			tv1.setText(operateList.get(position).username);
			tv2.setText(operateList.get(position).add_time);
			tv3.setText(operateList.get(position).note);
			return v;
		}
	}

}
