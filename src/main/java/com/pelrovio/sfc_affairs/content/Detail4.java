/*
 * Lists the products of one event, showing name, store number, quantity and off number, fetched by
 * event id. onCreate takes the id from the "F" extra and runs init. It then starts a worker thread
 * that sends the writeXml request through post. post first decodes a "state" element: any value
 * other than "N" parses each "key" element into a ProductBean and sends the list with code 10,
 * while "N" sends code 11 with no list. The handler runs on the main thread and is the only writer
 * of product_list, which MyAdapter reads.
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
import com.pelrovio.bean.ProductBean;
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

public class Detail4 extends Activity {

	private LinearLayout coverLine, line_nothing;
	private FrameLayout frame_all;
	private ImageView img;
	private AnimationDrawable loadingAnimation;
	private ListView myList;
	private MyAdapter myAdapter;
	private ArrayList<String> values;
	private String event_id;
	/**
	 * Filled only by handleMessage on the main thread; MyAdapter reads it for row count and row
	 * text.
	 */
	private ArrayList<ProductBean> product_list;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Code 10 hides the cover and appends the page, even when the page is empty. A state
			// other than "N" with zero key elements therefore leaves an empty list, and the empty
			// view stays hidden.
			if (msg.arg1 == 10) {
				coverLine.setVisibility(View.INVISIBLE);
				product_list.addAll((ArrayList<ProductBean>) msg.obj);
				myAdapter.notifyDataSetChanged();
			}
			// Code 11 hides the whole frame_all and shows line_nothing, without changing coverLine
			// itself.
			if (msg.arg1 == 11) {
				frame_all.setVisibility(View.GONE);
				line_nothing.setVisibility(View.VISIBLE);
			}
			// Sent for any exception in post, including a missing state element; the list keeps
			// its earlier content.
			if (msg.arg1 == MyConfig.MSG_FAILED) {
				coverLine.setVisibility(View.INVISIBLE);
				Toast.makeText(Detail4.this, "网络连接超时", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.affairs_list);
		// A missing "F" extra or an empty list fails here, before any view is bound.
		values = this.getIntent().getStringArrayListExtra("F");
		event_id = values.get(0);
		init();
		// 将从上一个页面中列表传递过来的"事件id"传给服务器，服务器返回相应的产品信息
		new Thread() {
			public void run() {
				post(writeXml());
			}
		}.start();
	}

	/**
	 * Must run before the worker thread starts, because the handler uses product_list, myAdapter
	 * and the views that are set here.
	 */
	public void init() {
		product_list = new ArrayList();
		myAdapter = new MyAdapter();
		myList = (ListView) findViewById(R.id.myList);
		coverLine = (LinearLayout) findViewById(R.id.coverLine);
		line_nothing = (LinearLayout) findViewById(R.id.line_nothing);
		frame_all = (FrameLayout) findViewById(R.id.fram_all);
		img = (ImageView) findViewById(R.id.img);
		// The background of img must be an AnimationDrawable from the layout, or this cast throws.
		loadingAnimation = (AnimationDrawable) img.getBackground();
		// Called before every frame while registered, so the animation is restarted on each draw;
		// true lets drawing go on.
		ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				loadingAnimation.start();
				return true;
			}
		};
		img.getViewTreeObserver().addOnPreDrawListener(opdl);
		// Adapter is attached last and starts with zero rows until code 10 arrives.
		myList.setAdapter(myAdapter);
	}

	/**
	 * Same request on the caller's thread, which waits on network I/O until the reply is parsed.
	 */
	public void getData() {
		post(writeXml());
	}

	/**
	 * Request body: root holds user_code, user_token and user_key from UserActivity's static
	 * fields, then eventId. Any serializer error is rethrown unchecked before post's try is
	 * entered, so no failure message is sent.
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
			URL url = new URL("https://www.service.example/event/event-mobile/off-shelf");
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			// Enables a request body; getOutputStream opens the connection, and the XML is written
			// as one line.
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setRequestMethod("POST");
			OutputStream os = httpUrlConnection.getOutputStream();
			PrintWriter p = new PrintWriter(os);
			p.println(str);
			p.flush();
			os.close();
			p.close();

			// 服务器返回XML格式数据

			InputStream is = httpUrlConnection.getInputStream();
			DocumentBuilderFactory documentBuilderFactory = MyTool.newDocumentBuilderFactory();
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document doc = documentBuilder.parse(is);
			Element root = doc.getDocumentElement();
			// The first "state" element anywhere under the root is decoded with Base64Coder; if it
			// is missing, item(0) is null and the NullPointerException sends the failure code.
			String state = Base64Coder.decodeString(root.getElementsByTagName("state").item(0).getTextContent());
			System.out.println("---------------state-----" + state);
			// The comparison is exact, so any value other than "N", even "n" or an empty string,
			// takes the data branch.
			if (!state.equals("N")) {// 有返回数据的话
				// getElementsByTagName searches all descendants, so each "key" at any depth is one
				// product.
				NodeList nodeList = root.getElementsByTagName("key");
				final ArrayList<ProductBean> page = new ArrayList<ProductBean>();
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element element = (Element) nodeList.item(i);
					ProductBean bean = new ProductBean();
					// All four children are required per key; a missing one aborts parsing, and
					// the products read so far are dropped with it.
					bean.productName = Base64Coder.decodeString(element.getElementsByTagName("productName").item(0).getTextContent());
					bean.storeNum = Base64Coder.decodeString(element.getElementsByTagName("storeNum").item(0).getTextContent());
					bean.quantity = Base64Coder.decodeString(element.getElementsByTagName("quantity").item(0).getTextContent());
					bean.offNum = Base64Coder.decodeString(element.getElementsByTagName("offNum").item(0).getTextContent());
					System.out.println("----------" + bean.offNum);
					page.add(bean);
				}
				// One message carries the whole page, so the list refreshes once per reply.
				Message msg = new Message();
				msg.arg1 = 10;
				msg.obj = page;
				handler.sendMessage(msg);
				is.close();
			} else {// 无返回数据
				// Code 11 sends no obj, because the handler does not read one for this case.
				Message msg = new Message();
				msg.arg1 = 11;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.arg1 = MyConfig.MSG_FAILED;
			handler.sendMessage(msg);
		}

	}

	/**
	 * Rows come straight from product_list by position; getItem and getItemId are constant and
	 * carry no data.
	 */
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return product_list.size();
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
			// Inflates a new row each call and fills tv1 to tv4 with name, store number, quantity
			// and off number.
			View v = LayoutInflater.from(Detail4.this).inflate(R.layout.a_products_list_item0, null);
			TextView tv1 = (TextView) v.findViewById(R.id.tv1);
			TextView tv2 = (TextView) v.findViewById(R.id.tv2);
			TextView tv3 = (TextView) v.findViewById(R.id.tv3);
			TextView tv4 = (TextView) v.findViewById(R.id.tv4);
			tv1.setText(product_list.get(position).productName);
			tv2.setText(product_list.get(position).storeNum);
			tv3.setText(product_list.get(position).quantity);
			tv4.setText(product_list.get(position).offNum);
			return v;
		}
	}

}
