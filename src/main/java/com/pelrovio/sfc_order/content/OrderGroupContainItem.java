/*
 * Shows a paged list of orders fetched from a server, one row per order, with an action grid that
 * opens under the selected row. onCreate and the footer button call getData, which runs on a new
 * thread. There, writeXml builds the request body for pageNo, and post sends it and parses the XML
 * reply. Results reach the UI thread only as Messages to handler. Mode 0 appends a page to
 * order_list. Mode 1, started by pull-to-refresh, fills a fresh order_list_first that replaces
 * order_list once the reply arrives. pageNo, count and myposition are state shared across these
 * calls.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.bean.OrderBean;
import com.pelrovio.cover.R;
import com.pelrovio.guide.content.SFCTrack;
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

public class OrderGroupContainItem extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, MyListView.OnRefreshListener {
	/**
	 * btn1 is the list footer, built in code with id 123 so onClick can tell it apart from the
	 * back button.
	 */
	private Button btn1, btn_back;
	/**
	 * strs and ids are parallel arrays read by the same index in the row action grid; index 0
	 * opens OrderGroupSee and index 1 opens SFCTrack, so their order must match the grid click
	 * listener in getView.
	 */
	private final String[] strs = { "查看", "跟踪" };
	private final int[] ids = { R.drawable.sfc_file, R.drawable.track_order };
	/**
	 * order_list is what the adapter shows; order_list_first is filled by a refresh on the worker
	 * thread and swapped in by the handler.
	 */
	private ArrayList<OrderBean> order_list, order_list_first;
	private MyAdapter myAdapter;
	private LinearLayout line_nothing, coverLine;
	private FrameLayout fram_all;
	private TextView tv_title, tv_icon, tv_count;
	/**
	 * Empty means the total is not known yet; post fills it from the first successful reply only.
	 */
	private String count = "";
	private AnimationDrawable imgAnimation;
	private ImageView img;
	/**
	 * One-based page sent in the request; raised before a load-more and lowered again if that load
	 * fails.
	 */
	private int pageNo = 1;
	private MyListView myList;
	private GridView myGrid;
	/**
	 * order_list index of the row whose action grid is shown; -1 means no row is selected.
	 */
	private int myposition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_group);
		init();
		// Mode 0 appends the first page to the still empty order_list.
		getData(0);
	}

	public void init() {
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
		tv_title.setText("已发货");
		tv_icon.setText("订单管理--->已发货");
		btn1 = new Button(this);
		btn1.setId(123);
		btn1.setBackgroundResource(R.drawable.btn_no_radius_background);
		btn1.setPadding(5, 10, 5, 10);
		btn1.setText("点击加载更多...");
		btn1.setOnClickListener(this);
		myList.addFooterView(btn1);
		myList.setAdapter(myAdapter);
		myList.setOnItemClickListener(this);
		myList.setonRefreshListener(this);
		// The list stays hidden until the first page arrives (arg1 10); until then coverLine with
		// the animation is shown.
		myList.setVisibility(View.GONE);
		imgAnimation = (AnimationDrawable) img.getBackground();
		// Returning true lets drawing go on; the listener stays registered, so start is called
		// before every draw of the view tree.
		ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				imgAnimation.start();
				return true;
			}
		};
		img.getViewTreeObserver().addOnPreDrawListener(opdl);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 123:
			// pageNo is raised before the request; disabling the button keeps a second click from
			// requesting the next page while this one is still loading.
			pageNo++;
			btn1.setText("正在加载，请稍后...");
			btn1.setClickable(false);
			getData(0);
			break;
		case R.id.back:
			finish();
			MyTool.MyAnim(OrderGroupContainItem.this, MyConfig.EXIT_NORMAL);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs post on a new thread because it blocks on the network; pageNo is read when the thread
	 * runs, and mode travels in the messages so the handler knows whether an append or a refresh
	 * finished.
	 */
	public void getData(final int mode) {
		new Thread() {
			public void run() {
				post(writeXml(pageNo), mode);
			}
		}.start();
	}

	/**
	 * Builds a root element holding the user fields from UserActivity's static members, a fixed
	 * pageSize of 12, the page and a fixed status; for example, page 3 gives a page element with
	 * text 3. Serializer errors are rethrown unchecked.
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
			serializer.text("5");
			serializer.endTag("", "status");
			serializer.endTag("", "root");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Never touches views; it reports through handler: arg1 11 when state is N, 10 with the parsed
	 * page for mode 0, 12 for mode 1, and MSG_FAILED for any exception, including a missing
	 * element whose item(0) is null.
	 */
	public void post(String requestXml, int mode) {
		try {
			URL url = new URL(
					"https://www.parcel-service.example/order/order-mobile/query-status-order");
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url
					.openConnection();
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setRequestMethod("POST");
			OutputStream os = httpUrlConnection.getOutputStream();
			PrintWriter p = new PrintWriter(os);
			// println writes the XML followed by a line separator.
			p.println(requestXml);
			p.flush();
			os.close();
			p.close();
			InputStream is = httpUrlConnection.getInputStream();
			DocumentBuilderFactory documentBuilderFactory = MyTool.newDocumentBuilderFactory();
			// Do not expand entity references from the server response
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
			Document doc = documentBuilder.parse(is);
			Element root = doc.getDocumentElement();
			// The first state element decides the branch; "N" means no data, and any other value
			// is handled as a reply with orders.
			String state = root.getElementsByTagName("state").item(0)
					.getTextContent();
			if (state.equals("N")) {
				Message msg = new Message();
				msg.arg1 = 11;
				msg.arg2 = mode;
				handler.sendMessage(msg);
			} else {
				// count is taken only once, so later pages and refreshes keep the first reported
				// total.
				if (count.equals("")) {
					count = root.getElementsByTagName("count").item(0)
							.getTextContent();
				}
				// Each key element is one order with order_code, recipient_name and
				// recipient_en_name children; a missing child throws, and the whole reply is
				// reported as failed.
				NodeList nodeList = root.getElementsByTagName("key");
				int index;
				if (mode == 0) {
					// A new list is passed through msg.obj so order_list is only changed on the UI
					// thread.
					final ArrayList<OrderBean> page = new ArrayList<OrderBean>();
					for (index = 0; index < nodeList.getLength(); index++) {
						Element element = (Element) nodeList.item(index);
						OrderBean bean = new OrderBean();
						bean.order_code = element
								.getElementsByTagName("order_code").item(0)
								.getTextContent();
						bean.recipient_name = element
								.getElementsByTagName("recipient_name").item(0)
								.getTextContent();
						bean.recipient_en_name = element.getElementsByTagName(
								"recipient_en_name").item(0).getTextContent();
						page.add(bean);
					}
					Message msg = new Message();
					msg.arg1 = 10;
					msg.obj = page;
					handler.sendMessage(msg);
				}
				// Refresh results go straight into order_list_first, which onRefresh created; the
				// handler swaps it in on arg1 12.
				if (mode == 1) {
					for (index = 0; index < nodeList.getLength(); index++) {
						Element element = (Element) nodeList.item(index);
						OrderBean bean = new OrderBean();
						bean.order_code = element
								.getElementsByTagName("order_code").item(0)
								.getTextContent();
						bean.recipient_name = element
								.getElementsByTagName("recipient_name").item(0)
								.getTextContent();
						bean.recipient_en_name = element.getElementsByTagName(
								"recipient_en_name").item(0).getTextContent();
						order_list_first.add(bean);
					}
					Message msg = new Message();
					msg.arg1 = 12;
					handler.sendMessage(msg);
				}
				is.close();
			}
		} catch (Exception e) {
			// arg2 keeps the mode so the handler rolls back pageNo only for a failed append.
			Message msg = new Message();
			msg.arg1 = MyConfig.MSG_FAILED;
			msg.arg2 = mode;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onRefresh() {
		// Restarts at page 1 and collects into a fresh list, so the current rows stay visible
		// until the reply arrives.
		pageNo = 1;
		order_list_first = new ArrayList<OrderBean>();
		getData(1);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A page was appended: hide the loading cover, show the list, update the total and
			// re-enable the footer.
			if (msg.arg1 == 10) {
				coverLine.setVisibility(View.GONE);
				myList.setVisibility(View.VISIBLE);
				order_list.addAll((ArrayList<OrderBean>) msg.obj);
				myAdapter.notifyDataSetChanged();
				tv_count.setText("( 共" + count + "条 )");
				btn1.setText("点击加载更多...");
				btn1.setClickable(true);
			}
			// No data: after a refresh the possibly empty order_list_first replaces order_list. If
			// nothing is shown, the whole frame gives way to the empty view, and the footer is
			// disabled. pageNo is not lowered here.
			if (msg.arg1 == 11) {
				myList.onRefreshComplete();
				if (msg.arg2 == 1) {
					order_list = order_list_first;
					myAdapter.notifyDataSetChanged();
				}
				Toast.makeText(OrderGroupContainItem.this, "暂无信息",
						Toast.LENGTH_SHORT).show();
				if (order_list.size() == 0) {
					fram_all.setVisibility(View.GONE);
					line_nothing.setVisibility(View.VISIBLE);
				}
				btn1.setText("没有更多信息");
				btn1.setClickable(false);
			}
			// Refresh finished with data: show the new list and re-enable the footer.
			if (msg.arg1 == 12) {
				myList.onRefreshComplete();
				order_list = order_list_first;
				myAdapter.notifyDataSetChanged();
				btn1.setText("点击加载更多...");
				btn1.setClickable(true);
			}
			if (msg.arg1 == MyConfig.MSG_FAILED) {
				coverLine.setVisibility(View.GONE);
				myList.onRefreshComplete();
				// A failed load-more from page 2 to 3 sets pageNo back to 2, so the next click
				// asks for page 3 again; a failed first load leaves pageNo at 1.
				if (msg.arg2 == 0 && pageNo > 1) {
					pageNo--;
					btn1.setText("点击加载更多...");
					btn1.setClickable(true);
				}
				Toast.makeText(OrderGroupContainItem.this, "网络连接超时",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Every call reads order_list, so reassigning that reference and calling notifyDataSetChanged
	 * is enough to show a new list.
	 */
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused; myGrid ends up
			// pointing at the grid of the last row built.
			View v = LayoutInflater.from(OrderGroupContainItem.this).inflate(
					R.layout.order_group_item_a, null);
			TextView tv1 = (TextView) v.findViewById(R.id.tv1);
			TextView tv2 = (TextView) v.findViewById(R.id.tv2);
			TextView tv3 = (TextView) v.findViewById(R.id.tv3);
			myGrid = (GridView) v.findViewById(R.id.myGrid);
			// Row numbers start at 1, e.g. position 0 shows "1".
			tv1.setText((position + 1) + "");
			tv2.setText(order_list.get(position).order_code);
			tv3.setText("收件人:" + order_list.get(position).recipient_name
					+ "  目的国家:" + order_list.get(position).recipient_en_name);
			// Only the selected row gets a visible grid with the two actions; other rows keep the
			// layout's own visibility.
			if (position == myposition) {
				myGrid.setVisibility(View.VISIBLE);
				myGrid.setAdapter(new BaseAdapter() {
					@Override
					public View getView(int index, View itemView, ViewGroup itemParent) {
						View v = LayoutInflater.from(OrderGroupContainItem.this)
								.inflate(R.layout.item1, null);
						ImageView img = (ImageView) v.findViewById(R.id.img);
						TextView tv = (TextView) v.findViewById(R.id.tv);
						img.setImageResource(ids[index]);
						tv.setText(strs[index]);
						return v;
					}
					@Override
					public long getItemId(int index) {
						return 0;
					}
					@Override
					public Object getItem(int index) {
						return null;
					}
					@Override
					public int getCount() {
						return strs.length;
					}
				});
			}
			// The listener picks the order through myposition, not through this row's position.
			myGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> gridParent, View view,
						int position, long id) {
					if (position == 0) {
						Intent intent = new Intent(OrderGroupContainItem.this,
								OrderGroupSee.class);
						intent.putExtra("H",
								order_list.get(myposition).order_code);
						startActivity(intent);
						MyTool.MyAnim(OrderGroupContainItem.this, MyConfig.ENTER_NORMAL);
					} else if (position == 1) {
						Intent intent = new Intent(OrderGroupContainItem.this,
								SFCTrack.class);
						intent.putExtra("H",
								order_list.get(myposition).order_code);
						startActivity(intent);
						MyTool.MyAnim(OrderGroupContainItem.this, MyConfig.ENTER_NORMAL);
					}
				}
			});
			// The grid is made non-focusable so the list row still receives item clicks.
			myGrid.setFocusable(false);
			return v;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Tapping a row whose grid is open hides it directly without changing myposition; any
		// other tap selects the row and redraws the list.
		if (v.findViewById(R.id.myGrid).getVisibility() == View.VISIBLE) {
			v.findViewById(R.id.myGrid).setVisibility(View.GONE);
		} else {
			// Subtracts one to turn the list position into an order_list index; for example, list
			// position 3 selects order_list.get(2).
			myposition = position - 1;
			myAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes with the exit animation, then still passes the key on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			MyTool.MyAnim(OrderGroupContainItem.this, MyConfig.EXIT_NORMAL);
		}
		return super.onKeyDown(keyCode, event);
	}
}
