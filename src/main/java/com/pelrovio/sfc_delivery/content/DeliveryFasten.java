/*
 * Shows a paged list of pickup bills, 12 per page, with a total count, a load-more footer and
 * pull-to-refresh, and opens a bill's detail on tap. getData starts a thread on which writeXml
 * builds the XML request from the UserActivity session fields and pageIndex, and post sends it,
 * decodes the Base64 fields of the XML reply and reports through handler messages. On the UI
 * thread the handler appends a page (10), shows the empty state (11), swaps in a refreshed list
 * (12), handles delete results (13, 14) or reports a failure. count, pageIndex, listBean and
 * listBeanFirst are shared between the worker thread and the handler.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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

/**
 * 件数列表
 */
public class DeliveryFasten extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,MyListView.OnRefreshListener {
	
	/**
	 * Sent as currentPage; starts at 1, raised by the footer and lowered again if that load fails.
	 */
	private int pageIndex = 1;
	/**
	 * Total bill count decoded from the reply; shown on every handler message, and it keeps its
	 * last value when a reply has no rows.
	 */
	private String count = "0";
	/**
	 * Rows the adapter shows; being static it is shared by all instances, and init resets it to an
	 * empty list.
	 */
	public static ArrayList<DeliveryBean> listBean;
	/**
	 * Filled on the worker thread by a refresh and then swapped in as listBean; must be created
	 * before getData(1), because post appends to it.
	 */
	private ArrayList<DeliveryBean> listBeanFirst;
	private MyListView listView;
	private Button btn1;
	private AnimationDrawable loadingAnim;
	private ImageView img;
	private LinearLayout coverLine;
	private FrameLayout fram_all;
	private LinearLayout line_nothing;
	private MyAdapter adapter;
	private TextView tv_count;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_fasten);
		
		init();
		getData(0);
		
	}
	
	public void init(){
		adapter = new MyAdapter();
		listBean = new ArrayList<DeliveryBean>();
		
		tv_count = (TextView) findViewById(R.id.tv_count);
		listView = (MyListView) findViewById(R.id.myList);
		fram_all = (FrameLayout) findViewById(R.id.fram_all);
		line_nothing = (LinearLayout) findViewById(R.id.line_nothing);
		coverLine = (LinearLayout) findViewById(R.id.coverLine);
		img = (ImageView) findViewById(R.id.img);
		btn1 = new Button(this);
		// This fixed id is what onClick's switch matches to recognise the footer.
		btn1.setId(123);
		btn1.setBackgroundResource(R.drawable.btn_no_radius_background);
		btn1.setPadding(5, 10, 5, 10);
		btn1.setText("更多...");
		btn1.setOnClickListener(this);
		listView.addFooterView(btn1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setonRefreshListener(this);
		// INVISIBLE keeps the list's layout space while coverLine shows the loading animation.
		listView.setVisibility(View.INVISIBLE);
		
		loadingAnim = (AnimationDrawable) img.getBackground();
		//动画
		ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				loadingAnim.start();
				return true;
			}
		};
		img.getViewTreeObserver().addOnPreDrawListener(opdl);
	}
	
	
	//获取数据，
	public void getData(int loadType) {
		// The network call stays off the UI thread; loadType 0 appends a page, 1 replaces the list
		// after a refresh or delete.
		new Thread(){
			@Override
			public void run() {
				post(writeXml(), loadType);
			}
		}.start();
	}
	
	//XML
	public String writeXml() {
		// pickup_type 1 and pickup_class 0 are fixed request values, and pageSize 12 with
		// currentPage from pageIndex selects the page; serializer errors are rethrown unchecked.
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
			serializer.text("0");
			serializer.endTag("", "pickup_class");
			serializer.startTag("", "pageSize");
			serializer.text("12");
			serializer.endTag("", "pageSize");
			serializer.startTag("", "currentPage");
			serializer.text(pageIndex+"");
			serializer.endTag("", "currentPage");
			serializer.endTag("", "root");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private final String myUrl = "https://api.example/pickup/pickup-bill-mobile/index";
	
	public void post(String str, int loadType){
		try {
			// POSTs the XML body and parses the XML reply with DOM; any exception, including a
			// missing element, becomes MSG_FAILED with loadType in arg2.
			URL url = new URL(myUrl);
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setRequestMethod("POST");
			
			OutputStream out = httpUrlConnection.getOutputStream();
			PrintWriter pw = new PrintWriter(out);
			pw.println(str);
			pw.flush();

			out.close();
			pw.close();
			
			InputStream input = httpUrlConnection.getInputStream();
			
			//解析器流程
			DocumentBuilderFactory dbf = MyTool.newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(input);
			Element root = doc.getDocumentElement();
			NodeList nodeList = root.getElementsByTagName("key"); 
			// No key elements means no rows; arg2 carries loadType so the handler can tell an
			// empty refresh from an empty next page.
			if (nodeList.getLength() == 0) {
				Message msg = new Message();
				msg.arg1 = 11;
				msg.arg2 = loadType;
				handler.sendMessage(msg);
			} else {
				// Written on the worker thread and read by the handler once the message arrives.
				this.count = Base64Coder.decodeString(root.getElementsByTagName("count").item(0).getTextContent());//单子总数
				if (loadType == 0) {
					// Each page gets its own list handed over in msg.obj, so listBean is changed
					// only on the UI thread.
					final ArrayList<DeliveryBean> page = new ArrayList<DeliveryBean>();
					for(int i=0; i<nodeList.getLength(); i++){
						Element element = (Element) nodeList.item(i);
						DeliveryBean bean = new DeliveryBean();
						
						// All four fields are Base64 decoded; a missing element throws and ends as
						// MSG_FAILED.
						bean.pickup_code = Base64Coder.decodeString(element.getElementsByTagName("pickup_code").item(0).getTextContent());
						bean.pickup_date = Base64Coder.decodeString(element.getElementsByTagName("pickup_date").item(0).getTextContent());
						bean.number = Base64Coder.decodeString(element.getElementsByTagName("number").item(0).getTextContent());
						bean.pickup_bill_id = Base64Coder.decodeString(element.getElementsByTagName("pickup_bill_id").item(0).getTextContent());
						page.add(bean);
					}
					Message msg = new Message();
					msg.arg1 = 10;
					msg.obj = page;
					handler.sendMessage(msg);
					// Returns straight after sending, so a page load never reaches the loadType 1
					// block.
					return;
				}
				if (loadType == 1) {
					for(int i=0; i<nodeList.getLength(); i++){
						Element element = (Element) nodeList.item(i);
						DeliveryBean bean = new DeliveryBean();
						
						bean.pickup_code = Base64Coder.decodeString(element.getElementsByTagName("pickup_code").item(0).getTextContent());
						bean.pickup_date = Base64Coder.decodeString(element.getElementsByTagName("pickup_date").item(0).getTextContent());
						bean.number = Base64Coder.decodeString(element.getElementsByTagName("number").item(0).getTextContent());
						bean.pickup_bill_id = Base64Coder.decodeString(element.getElementsByTagName("pickup_bill_id").item(0).getTextContent());
						// Refresh rows go into listBeanFirst, which the adapter is not showing
						// yet.
						listBeanFirst.add(bean);
					}
					Message msg = new Message();
					msg.arg1 = 12;
					handler.sendMessage(msg);
					return;
				}
				input.close();
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.arg1 = MyConfig.MSG_FAILED;
			msg.arg2 = loadType;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Created on the main thread along with the Activity, so it handles messages there and may
	 * touch views.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The total line is refreshed first, for every message type.
			tv_count.setText("共( "+count+" )条");
			if (msg.arg1 == 10) {
				coverLine.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				
				listBean.addAll((ArrayList<DeliveryBean>) msg.obj);
				adapter.notifyDataSetChanged();
				btn1.setText("更多...");
				btn1.setClickable(true);
			}
			if (msg.arg1 == 11) {
				listView.onRefreshComplete();
				if (msg.arg2 == 1) {
					// An empty refresh swaps in the empty listBeanFirst, so old rows disappear and
					// the empty-state check below can trigger.
					listBean = listBeanFirst;
					adapter.notifyDataSetChanged();
				}
				Toast.makeText(DeliveryFasten.this, "暂无信息", Toast.LENGTH_SHORT).show();
				if (listBean.size() == 0) {
					fram_all.setVisibility(View.GONE);
					line_nothing.setVisibility(View.VISIBLE);
				}
				btn1.setText("没有更多信息");
				btn1.setClickable(false);
			}
			if (msg.arg1 == 12) {
				listView.onRefreshComplete();
				// Shows the refreshed page 1; the adapter reads listBean on every call, so it sees
				// the new list.
				listBean = listBeanFirst;
				adapter.notifyDataSetChanged();
				btn1.setText("更多...");
				btn1.setClickable(true);
			}
			if (msg.arg1 == 13) {
				mPopupWindow.dismiss();
				Toast.makeText(DeliveryFasten.this, "删除成功", Toast.LENGTH_SHORT).show();
				// After a delete, reloads from page 1 in the same way onRefresh does.
				pageIndex = 1;
				listBeanFirst = new ArrayList<DeliveryBean>();
				getData(1);
			}
			if (msg.arg1 == 14) {
				mPopupWindow.dismiss();
				Toast.makeText(DeliveryFasten.this, "删除失败,请重试", Toast.LENGTH_SHORT).show();
			}
			if (msg.arg1 == MyConfig.MSG_FAILED) {
				coverLine.setVisibility(View.INVISIBLE);
				listView.onRefreshComplete();
				// Only a failed append past page 1 is rolled back and gets its footer re-enabled,
				// e.g. a failed page 3 sets pageIndex back to 2.
				if (msg.arg2 == 0 && pageIndex > 1) {
					pageIndex--;
					btn1.setText("更多...");
					btn1.setClickable(true);
				}
				Toast.makeText(DeliveryFasten.this, "网络连接超时", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	
	//下拉刷新后
	@Override
	public void onRefresh() {
		pageIndex = 1;
		listBeanFirst = new ArrayList<DeliveryBean>();
		getData(1);
	}
	
	//进入到取货单详细
	@Override
	public void onItemClick(AdapterView<?> parent, View v,
			int position, long id) {
		Intent intent = new Intent(this, DeliveryDetail.class);
		// position - 1 indexes listBean, so the first reported row is not a data row; the detail
		// screen gets the bill id as extra H.
		intent.putExtra("H", listBean.get(position-1).pickup_bill_id);
		startActivity(intent);
	}

	//adapter
	private class MyAdapter extends BaseAdapter{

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
			// A new row is inflated on every call; tv1 shows the 1-based row number.
			View v = LayoutInflater.from(DeliveryFasten.this).inflate(R.layout.delivery_item, null);
			TextView tv1 = (TextView) v.findViewById(R.id.tv1);
			TextView tv2 = (TextView) v.findViewById(R.id.tv2);
			TextView tv3 = (TextView) v.findViewById(R.id.tv3);
			tv1.setText(""+(position+1));
			tv2.setText(listBean.get(position).pickup_code);		//取货单号
			tv3.setText("取货日期: "+listBean.get(position).pickup_date+", 包裹数量: "+listBean.get(position).number);
			return v;
		}
		
	}
	
	private PopupWindow mPopupWindow;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 123:
			// Advance first so writeXml asks for the next page; the disabled button blocks
			// overlapping loads until the handler re-enables it.
			pageIndex++;
			btn1.setText("正在加载，请稍后...");
			btn1.setClickable(false);
			getData(0);
			break;

		default:
			break;
		}
	}

}
