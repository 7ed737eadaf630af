/*
 * Shows a paged list of pickup bills for the signed-in user, fetched from a remote service as XML.
 * onCreate builds the views and starts the first fetch. getData runs writeXml and post on a new
 * thread, and post reports back to handler with arg1 codes: 10 (a page to append), 11 (no
 * entries), 12 (refresh result ready) or MyConfig.MSG_FAILED. The footer button and
 * pull-to-refresh change currentPage before calling getData, because writeXml reads it. listBean,
 * which backs MyAdapter, is changed only inside handleMessage after init creates it.
 */
package com.pelrovio.sfc_delivery.content;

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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.adapter.Base64Coder;
import com.pelrovio.bean.DeliveryBean;
import com.pelrovio.cover.R;
import com.pelrovio.myview.MyListView;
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

public class DeliveryOnce extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		MyListView.OnRefreshListener {
	private MyAdapter adapter;
	private MyListView listView;
	private FrameLayout fram_all;
	private LinearLayout line_nothing, coverLine;
	private ImageView img;
	private Button btn1;
	private TextView tv_count;
	/**
	 * Rows the adapter shows; the worker thread never writes to it, it only hands over new lists.
	 */
	private ArrayList<DeliveryBean> listBean;
	/**
	 * Built by the worker during a refresh and swapped into listBean on code 12, so the visible
	 * list is untouched while the reload runs.
	 */
	private ArrayList<DeliveryBean> listBeanFirst;
	/**
	 * One-based page number sent in the request: raised by the footer click, reset to 1 by
	 * refresh, and lowered again when a load-more fails.
	 */
	private int currentPage = 1;
	private final String myUrl = "https://www.parcel-pickup.example/pickup/pickup-bill-mobile/index";
	/**
	 * Total reported by the last successful response; written on the worker thread and shown on
	 * every message.
	 */
	private String count = "0";
	/**
	 * Created while the activity is constructed on the main thread, so messages are handled on the
	 * main looper and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Refreshed for every code, failures included, so the last known total stays on
			// screen.
			tv_count.setText("共( " + count + " )条");
			if (msg.arg1 == 10) {
				coverLine.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				listBean.addAll((ArrayList<DeliveryBean>) msg.obj);
				adapter.notifyDataSetChanged();
				btn1.setText("点击加载更多...");
				btn1.setClickable(true);
			}
			if (msg.arg1 == 11) {
				listView.onRefreshComplete();
				Toast.makeText(DeliveryOnce.this, "暂无信息", Toast.LENGTH_SHORT).show();
				// The empty state appears only when nothing was ever loaded; earlier pages stay
				// visible and only the footer is disabled.
				if (listBean.size() == 0) {
					fram_all.setVisibility(View.GONE);
					line_nothing.setVisibility(View.VISIBLE);
				}
				btn1.setText("没有更多信息");
				btn1.setClickable(false);
			}
			if (msg.arg1 == 12) {
				listView.onRefreshComplete();
				// Refresh replaces the whole list; the adapter reads the listBean field on each
				// call, so notifying is enough.
				listBean = listBeanFirst;
				adapter.notifyDataSetChanged();
				btn1.setText("点击加载更多...");
				btn1.setClickable(true);
			}
			if (msg.arg1 == MyConfig.MSG_FAILED) {
				coverLine.setVisibility(View.INVISIBLE);
				listView.onRefreshComplete();
				// arg2 carries the mode, so only a failed load-more past page 1 undoes the
				// increment. For example, if page 3 fails, currentPage goes back to 2 and the next
				// click asks for 3 again. A failed refresh leaves it at 1.
				if (msg.arg2 == 0 && currentPage > 1) {
					currentPage--;
					btn1.setText("点击加载更多...");
					btn1.setClickable(true);
				}
				Toast.makeText(DeliveryOnce.this, "网络连接超时", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.delivery_once);
		init();
		// Mode 0 with currentPage 1 loads the first page and appends it to the empty list.
		getData(0);
	}

	public void init() {
		adapter = new MyAdapter();
		listBean = new ArrayList<DeliveryBean>();

		tv_count = (TextView) findViewById(R.id.tv_count);
		listView = (MyListView) findViewById(R.id.myList);
		fram_all = (FrameLayout) findViewById(R.id.fram_all);
		line_nothing = (LinearLayout) findViewById(R.id.line_nothing);
		coverLine = (LinearLayout) findViewById(R.id.coverLine);
		img = (ImageView) findViewById(R.id.img);

		// The footer is built in code with id 123, which onClick matches.
		btn1 = new Button(this);
		btn1.setId(123);
		btn1.setBackgroundResource(R.drawable.btn_no_radius_background);
		btn1.setPadding(5, 10, 5, 10);
		btn1.setText("点击加载更多...");
		btn1.setOnClickListener(this);

		// The footer is added before setAdapter, which older ListView versions require.
		listView.addFooterView(btn1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setonRefreshListener(this);
		// The list stays hidden until the first page arrives; coverLine with the animation shows
		// meanwhile.
		listView.setVisibility(View.INVISIBLE);
		loadingAnimation = (AnimationDrawable) img.getBackground();
		// The animation starts from a pre-draw callback, once the view is attached. The listener
		// is never removed and returns true, so start is called on every draw pass.
		ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				loadingAnimation.start();
				return true;
			}
		};
		img.getViewTreeObserver().addOnPreDrawListener(opdl);
	}

	/**
	 * Each call starts its own thread; writeXml also runs there, so it reads currentPage as it is
	 * when the thread runs.
	 */
	public void getData(final int mode) {
		new Thread() {
			@Override
			public void run() {
				post(writeXml(), mode);
			}
		}.start();
	}

	/**
	 * The request carries the UserActivity credentials, fixed pickup_type and pickup_class of 1, a
	 * page size of 12 and the current page.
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

			serializer.startTag("", "pickup_type");
			serializer.text("1");
			serializer.endTag("", "pickup_type");

			serializer.startTag("", "pickup_class");
			serializer.text("1");
			serializer.endTag("", "pickup_class");

			serializer.startTag("", "pageSize");
			serializer.text("12");
			serializer.endTag("", "pageSize");

			serializer.startTag("", "currentPage");
			serializer.text(currentPage + "");
			serializer.endTag("", "currentPage");

			serializer.endTag("", "root");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// mode 0 hands the next page to the handler, which appends it to listBean; mode 1 fills listBeanFirst for a refresh
	public void post(String xml, int mode) {
		try {
			URL url = new URL(myUrl);
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setRequestMethod("POST");
			OutputStream os = httpUrlConnection.getOutputStream();
			PrintWriter printWriter = new PrintWriter(os);
			// println sends the XML followed by a line terminator as the request body.
			printWriter.println(xml);
			printWriter.flush();
			os.close();
			printWriter.close();
			InputStream inputStream = httpUrlConnection.getInputStream();
			DocumentBuilderFactory documentBuilderFactory = MyTool.newDocumentBuilderFactory();
			DocumentBuilder documentBuilder;
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document doc = documentBuilder.parse(inputStream);
			Element root = doc.getDocumentElement();
			// Each key element is one bill. None at all yields code 11 in either mode.
			NodeList nodeList = root.getElementsByTagName("key");
			if (nodeList.getLength() == 0) {
				Message msg = new Message();
				msg.arg1 = 11;
				handler.sendMessage(msg);
			} else {
				// The total comes from the first count element and, like every field, passes
				// through Base64Coder.decodeString.
				count = Base64Coder.decodeString(root.getElementsByTagName("count").item(0)
						.getTextContent());
				if (mode == 0) {
					// Mode 0 builds a fresh list and passes it through msg.obj, so the append
					// itself happens on the main thread.
					final ArrayList<DeliveryBean> page = new ArrayList<DeliveryBean>();
					for (int i = 0; i < nodeList.getLength(); i++) {
						Element element = (Element) nodeList.item(i);
						DeliveryBean bean = new DeliveryBean();
						bean.pickup_code = Base64Coder.decodeString(element
								.getElementsByTagName("pickup_code").item(0).getTextContent());
						bean.pickup_date = Base64Coder.decodeString(element
								.getElementsByTagName("pickup_date").item(0).getTextContent());
						bean.number = Base64Coder.decodeString(element
								.getElementsByTagName("number").item(0).getTextContent());
						bean.pickup_bill_id = Base64Coder.decodeString(element
								.getElementsByTagName("pickup_bill_id").item(0).getTextContent());
						page.add(bean);
					}
					Message msg = new Message();
					msg.arg1 = 10;
					msg.obj = page;
					handler.sendMessage(msg);
					return;
				} else if (mode == 1) {
					for (int i = 0; i < nodeList.getLength(); i++) {
						Element element = (Element) nodeList.item(i);
						DeliveryBean bean = new DeliveryBean();
						bean.pickup_code = Base64Coder.decodeString(element
								.getElementsByTagName("pickup_code").item(0).getTextContent());
						bean.pickup_date = Base64Coder.decodeString(element
								.getElementsByTagName("pickup_date").item(0).getTextContent());
						bean.number = Base64Coder.decodeString(element
								.getElementsByTagName("number").item(0).getTextContent());
						bean.pickup_bill_id = Base64Coder.decodeString(element
								.getElementsByTagName("pickup_bill_id").item(0).getTextContent());
						// Fills the list that onRefresh creates just before calling getData(1).
						listBeanFirst.add(bean);
					}
					Message msg = new Message();
					msg.arg1 = 12;
					handler.sendMessage(msg);
					return;
				}
				inputStream.close();
			}
		} catch (Exception ex) {
			// Any failure, whether connection, parse or a missing element, is reported as
			// MSG_FAILED with the mode in arg2.
			Message msg = new Message();
			msg.arg1 = MyConfig.MSG_FAILED;
			msg.arg2 = mode;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onRefresh() {
		// Both resets must come before getData(1), because the worker reads currentPage and writes
		// into listBeanFirst.
		currentPage = 1;
		listBeanFirst = new ArrayList<DeliveryBean>();
		getData(1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// H 为传id到下一级界面的Key
		Intent intent = new Intent(this, DeliveryDetail.class);
		// The row position is offset by one from listBean, so position 1 maps to index 0.
		intent.putExtra("H", listBean.get(position - 1).pickup_bill_id);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 123:
			// Incremented before the fetch so writeXml asks for the next page; the button stays
			// disabled until handleMessage re-enables it.
			currentPage++;
			btn1.setText("正在加载，请稍后...");
			btn1.setClickable(false);
			getData(0);
			break;
		}
	}

	private AnimationDrawable loadingAnimation;

	/**
	 * Each call reads listBean directly, so a reassignment in handleMessage takes effect after
	 * notifyDataSetChanged.
	 */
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(DeliveryOnce.this)
					.inflate(R.layout.delivery_item, null);
			TextView tv1 = (TextView) v.findViewById(R.id.tv1);

			// Shows a one-based row number: position 0 displays 1.
			tv1.setText((position + 1) + "");

			TextView tv2 = (TextView) v.findViewById(R.id.tv2);
			tv2.setText(listBean.get(position).pickup_code);

			TextView tv3 = (TextView) v.findViewById(R.id.tv3);
			tv3.setText("取货日期: " + listBean.get(position).pickup_date + ", 包裹数量: "
					+ listBean.get(position).number);

			return v;

		}
	}
}
