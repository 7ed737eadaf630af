/*
 * Lists orders with one status, chosen by the int extra "A" (0–6 picks the title). Pages of 12
 * orders come from an XML POST made on a worker thread, and results return to the main thread
 * through handler messages 10, 11, 12 or MSG_FAILED. Two paths share post: type 0 (first load and
 * the footer "load more" button) appends a page to order_list, while type 1 (pull-to-refresh)
 * resets page to 1, fills a new order_list_first and has the handler swap it in. Tapping a row
 * opens OrderGroupSee with that order's code in the "H" extra.
 */
package com.pelrovio.sfc_order.content;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.KeyEvent;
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

import com.pelrovio.bean.OrderBean;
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

public class OrderGroup extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, MyListView.OnRefreshListener {
	private LinearLayout line_nothing, coverLine;	
	private FrameLayout fram_all;	
	private MyAdapter myAdapter;
	private MyListView myList;
	private TextView tv_title, tv_icon, tv_count;
	private Button btn1;
	private Button btn_back;
	private ImageView img;
	private ArrayList<OrderBean> order_list, order_list_first;
	private AnimationDrawable loadingAnimation;
	/**
	 * Total order count from the first successful reply. The empty string means it has not been
	 * read yet, and later replies never change it.
	 */
	private String count = "";
	private int status=0;
	/**
	 * One-based page number. The UI thread changes it (click, refresh, rollback on failure) and
	 * the worker reads it when it builds the request.
	 */
	private int page = 1;
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.arg1 == 10) {
				coverLine.setVisibility(View.GONE);
				myList.setVisibility(View.VISIBLE);
				// msg.obj carries the page the worker built. It is appended only here, on the main
				// thread, so order_list changes in one thread.
				order_list.addAll((ArrayList<OrderBean>) msg.obj);
				myAdapter.notifyDataSetChanged();
				tv_count.setText("( 共" + count + "条 )");
				btn1.setText("点击加载更多...");
				btn1.setClickable(true);
			}
			if (msg.arg1 == 11) {
				myList.onRefreshComplete();
				Toast.makeText(OrderGroup.this, "暂无信息", Toast.LENGTH_SHORT).show();
				// The empty view replaces the whole frame only when nothing has ever loaded. With
				// earlier pages loaded, only the footer is disabled.
				if (order_list.size() == 0) {
					fram_all.setVisibility(View.GONE);
					line_nothing.setVisibility(View.VISIBLE);
				}
				btn1.setText("没有更多信息");
				btn1.setClickable(false);
			}
			if (msg.arg1 == 12) {
				myList.onRefreshComplete();
				// getCount reads the order_list field, so swapping the reference is enough for the
				// adapter to show the refreshed rows.
				order_list = order_list_first;
				myAdapter.notifyDataSetChanged();
				btn1.setText("点击加载更多...");
				btn1.setClickable(true);
			}
			if (msg.arg1 == MyConfig.MSG_FAILED) {
				coverLine.setVisibility(View.GONE);
				myList.onRefreshComplete();
				// arg2 carries the request type. Only a failed append past page 1 rolls back: page
				// 2 → click makes 3 → failure → back to 2, so the next click asks for 3 again. A
				// failed refresh leaves page at 1.
				if (msg.arg2 == 0 && page > 1) {
					page--;
					btn1.setText("点击加载更多...");
					btn1.setClickable(true);
				}
				Toast.makeText(OrderGroup.this, "网络连接超时", Toast.LENGTH_SHORT).show();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_group);
		Intent intent=getIntent();
		status=intent.getIntExtra("A", 0);
		init(status);
		// First load uses type 0 at page 1, so it goes through the append path into the empty
		// order_list.
		getData(0);
	}

	public void init(int tab) {
		myAdapter = new MyAdapter();
		order_list = new ArrayList<OrderBean>();
		
		tv_count = (TextView) findViewById(R.id.tv_count);
		
		line_nothing = (LinearLayout) findViewById(R.id.line_nothing);
		fram_all = (FrameLayout) findViewById(R.id.fram_all);
		
		coverLine = (LinearLayout) findViewById(R.id.coverLine);
		img = (ImageView) findViewById(R.id.img);
		btn_back = (Button) findViewById(R.id.back);
		btn_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_icon = (TextView) findViewById(R.id.tv_icon);
		myList = (MyListView) findViewById(R.id.myList);
		switch (tab) {			
		case 0:
			tv_title.setText("待检查");
			tv_icon.setText("订单管理--->待检查");
			break;
		case 1:
			tv_title.setText("未确认");
			tv_icon.setText("订单管理--->未确认");
			break;
		case 2:
			tv_title.setText("已确认");
			tv_icon.setText("订单管理--->已确认");
			break;
		case 3:
			tv_title.setText("已交寄");
			tv_icon.setText("订单管理--->已交寄");
			break;
		case 4:
			tv_title.setText("已收货");
			tv_icon.setText("订单管理--->已收货");
			break;
		case 5:
			tv_title.setText("已发货");
			tv_icon.setText("订单管理--->已发货");
			break;
		case 6:
			tv_title.setText("已删除");
			tv_icon.setText("订单管理--->已删除");
			break;
		default:
			break;
		}
		// Footer built in code. Its id 123 is what onClick matches, and it is added before
		// setAdapter so the list includes it.
		btn1 = new Button(this);
		btn1.setId(123);
		btn1.setBackgroundResource(R.drawable.btn_no_radius_background);
		btn1.setPadding(5, 5, 5, 5);
		btn1.setText("点击加载更多...");
		btn1.setOnClickListener(this);
		myList.addFooterView(btn1);
		myList.setAdapter(myAdapter);
		myList.setOnItemClickListener(this);
		myList.setonRefreshListener(this);
		// The list stays hidden behind the loading cover until the first page arrives in message
		// 10.
		myList.setVisibility(View.GONE);
		loadingAnimation = (AnimationDrawable) img.getBackground();
		ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				loadingAnimation.start();
				return true;
			}
		};
		img.getViewTreeObserver().addOnPreDrawListener(opdl);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 123:
			// page advances before the request is sent. Disabling the button blocks overlapping
			// loads until a handler message turns it back on.
			page++;
			btn1.setText("正在加载，请稍后...");
			btn1.setClickable(false);
			getData(0);
			break;
		case R.id.back:
			this.finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
			break;
		default:
			break;
		}
	}

	public void getData(final int type) {
		new Thread() {
			public void run() {
				// The page value is read when run() executes on the worker, not when getData is
				// called.
				String xml = writeXml(page);
				post(xml, type);
			};
		}.start();
	}

	/**
	 * The page parameter hides the field. Example body: pageSize 12, page 2, status 3, after the
	 * three credential elements.
	 */
	public String writeXml(int page) {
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

			serializer.startTag("", "pageSize");
			serializer.text("12");
			serializer.endTag("", "pageSize");

			serializer.startTag("", "page");
			serializer.text(page + "");
			serializer.endTag("", "page");
			
			serializer.startTag("", "status");
			serializer.text(status + "");
			serializer.endTag("", "status");
			
			serializer.endTag("", "root");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void post(String xml, int type) {
		try {
			URL url = new URL(
					"https://www.shipping.example/order/order-mobile/query-status-order");
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url
					.openConnection();
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setRequestMethod("POST");
			OutputStream outputStream = httpUrlConnection.getOutputStream();
			PrintWriter printWriter = new PrintWriter(outputStream);
			printWriter.println(xml);
			printWriter.flush();
			outputStream.close();
			printWriter.close();
			InputStream inputStream = httpUrlConnection.getInputStream();
			DocumentBuilderFactory documentBuilderFactory = MyTool.newDocumentBuilderFactory();
			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
			Document doc = documentBuilder.parse(inputStream);
			Element root = doc.getDocumentElement();
			String state = root.getElementsByTagName("state").item(0)
					.getTextContent();
			// Only "N" counts as no data; any other state is treated as success. A missing state
			// tag throws and ends as MSG_FAILED with arg2 = type.
			if (state.equals("N")) {
				Message msg = new Message();
				msg.arg1 = 11;
				handler.sendMessage(msg);
			} else {
				if (count.equals("")) {
					count = root.getElementsByTagName("count").item(0)
							.getTextContent();
				}
				NodeList nodeList = root.getElementsByTagName("key");
				Element element;
				// Type 0 builds a separate list and hands it over, so the worker never touches
				// order_list. Type 1 fills order_list_first, which onRefresh creates before the
				// thread starts.
				if (type == 0) {					
					final ArrayList<OrderBean> pageList = new ArrayList<OrderBean>();
					for (int i = 0; i < nodeList.getLength(); i++) {
						element = (Element) nodeList.item(i);
						OrderBean bean = new OrderBean();
						bean.order_code = element.getElementsByTagName(
								"order_code").item(0).getTextContent();
						bean.recipient_name = element.getElementsByTagName(
								"recipient_name").item(0).getTextContent();
						bean.recipient_en_name = element.getElementsByTagName(
								"recipient_en_name").item(0).getTextContent();						
						pageList.add(bean);
					}					
					Message msg = new Message();
					msg.arg1 = 10;
					msg.obj = pageList;
					handler.sendMessage(msg);
				}
				if (type == 1) {
					for (int i = 0; i < nodeList.getLength(); i++) {
						element = (Element) nodeList.item(i);
						OrderBean bean = new OrderBean();
						bean.order_code = element.getElementsByTagName(
								"order_code").item(0).getTextContent();
						bean.recipient_name = element.getElementsByTagName(
								"recipient_name").item(0).getTextContent();
						bean.recipient_en_name = element.getElementsByTagName(
								"recipient_en_name").item(0).getTextContent();
						order_list_first.add(bean);
					}
					Message msg = new Message();
					msg.arg1 = 12;
					handler.sendMessage(msg);
				}
				inputStream.close();
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.arg1 = MyConfig.MSG_FAILED;
			msg.arg2 = type;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onRefresh() {
		// Refresh restarts at page 1. count is kept, so the total shown in tv_count is not
		// refreshed.
		page = 1;
		order_list_first = new ArrayList<OrderBean>();
		getData(1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent intent=new Intent(OrderGroup.this, OrderGroupSee.class);
		// List positions are one ahead of order_list indices, so position 1 maps to the first
		// order.
		intent.putExtra("H", order_list.get(position-1).order_code);
		startActivity(intent);
		MyTool.MyAnim(OrderGroup.this, MyConfig.ENTER_NORMAL);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Back closes this screen with the same exit animation as the back button.
			this.finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);	
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return order_list.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Each row shows its 1-based number, the order code, the recipient name and the
			// recipient_en_name value labelled as destination country.
			View v = LayoutInflater.from(OrderGroup.this).inflate(
					R.layout.order_group_item, null);
			TextView tv1 = (TextView) v.findViewById(R.id.tv1);
			TextView tv2 = (TextView) v.findViewById(R.id.tv2);
			TextView tv3 = (TextView) v.findViewById(R.id.tv3);			
			tv1.setText(position + 1 + "");
			tv2.setText(order_list.get(position).order_code);
			tv3.setText("收件人:" + order_list.get(position).recipient_name
					+ "  目的国家:" + order_list.get(position).recipient_en_name);
			return v;
		}
	}
}
