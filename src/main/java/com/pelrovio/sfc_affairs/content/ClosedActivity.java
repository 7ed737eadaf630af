/*
 * Lists events of one type in status 4, loading them from a server in pages of 12 and letting the
 * user load more, pull to refresh or open one. Network work runs on a new thread: writeXml builds
 * the XML request from the signed-in user's credentials, the type and the page, and post sends it
 * and parses the XML reply. post reports back through handler with arg1 codes 10 (page appended),
 * 11 (nothing returned), 12 (refresh finished) or MyConfig.MSG_FAILED. The handler runs on the UI
 * thread that created it, so list, the adapter and the footer button change only there, except
 * list1 during a refresh.
 */
package com.pelrovio.sfc_affairs.content;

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
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.adapter.Base64Coder;
import com.pelrovio.bean.DraftBean;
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
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * 已关闭
 */
public class ClosedActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,MyListView.OnRefreshListener{
	//组
	private List<DraftBean>list;
	/**
	 * Buffer for a refresh, created fresh in onRefresh, filled on the worker thread and swapped
	 * into list when message 12 arrives.
	 */
	private ArrayList<DraftBean>list1;
	private MyAdapter adapter;
	//UI
	private LinearLayout coverLine,line_nothing;
	private MyListView listView;
	private Button btn1;
	private AnimationDrawable loadingAnim;
	private FrameLayout fram_all;
	private ImageView img;
	
	/**
	 * Next page to request: starts at 1, grows with each load-more tap, resets on refresh and
	 * steps back after a failed load-more.
	 */
	private int pageNo=1;
	
	/**
	 * Event type index from the "H" extra; the request sends it plus one, and the detail screen
	 * receives it unchanged.
	 */
	private int eventClass;
	/**
	 * Status code sent in every list request and forwarded to AffairsDetail, which reads it as its
	 * state.
	 */
	private final int state=4;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.affairs_list);
		img=(ImageView)findViewById(R.id.img);
	    loadingAnim=(AnimationDrawable)img.getBackground();
		line_nothing=(LinearLayout)findViewById(R.id.line_nothing);
		fram_all=(FrameLayout)findViewById(R.id.fram_all);
		coverLine=(LinearLayout)findViewById(R.id.coverLine);
		list=new ArrayList<DraftBean>();
		listView=(MyListView)findViewById(R.id.myList);
		adapter=new MyAdapter();
		btn1=new Button(this);
		btn1.setBackgroundResource(R.drawable.btn_no_radius_background);
		btn1.setPadding(5, 10, 5,10);
		btn1.setText("点击加载更多...");
		btn1.setOnClickListener(this);
		// The footer button is the load-more control; the handler relabels it, and it stays
		// disabled while a load runs.
		listView.addFooterView(btn1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setonRefreshListener(this);
		// The list stays hidden behind the loading cover until message 10 delivers the first page.
		listView.setVisibility(View.GONE);
		// Starting the animation from a pre-draw listener runs it once the view is drawn;
		// returning true lets each draw go ahead.
		ViewTreeObserver.OnPreDrawListener opdl=new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				loadingAnim.start();
				return true;
			}
		};
		img.getViewTreeObserver().addOnPreDrawListener(opdl);
		
		eventClass=this.getIntent().getIntExtra("H", 0);
		getData(0);
	}
	/**
	 * mode 0 appends a page to list, while mode 1 rebuilds from page 1 through list1.
	 */
	public void getData(final int mode){
		new Thread(){
			public void run() {
				String info=writeXml(String.valueOf(pageNo));
				post(info,mode);
			};
		}.start();
	}
	/**
	 * Builds the request as a UTF-8 XML document under a root element; serializer errors are
	 * rethrown as RuntimeException.
	 */
	public String writeXml(String page){
		XmlSerializer serializer=Xml.newSerializer();
		StringWriter writer=new StringWriter();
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
			serializer.startTag("", "event_class");
			// Sends the type index plus one, e.g. index 0 goes out as 1 and index 4 as 5.
			serializer.text(String.valueOf(eventClass+1));
			serializer.endTag("", "event_class");
			serializer.startTag("", "page");
			serializer.text(page);
			serializer.endTag("", "page");
			serializer.startTag("", "status");
			serializer.text(String.valueOf(state));
			serializer.endTag("", "status");
			serializer.endTag("", "root");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Sends body as a POST, parses the reply as a DOM document and hands the outcome to handler;
	 * any exception, including a missing element in the reply, becomes MSG_FAILED with mode in
	 * arg2.
	 */
	public void post(String body,int mode){
		try {
			URL url=new URL("https://www.eventhub.example/event/event-mobile/list");
			HttpURLConnection httpUrlConnection=(HttpURLConnection) url.openConnection();
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setRequestMethod("POST");
			OutputStream os=httpUrlConnection.getOutputStream();
			PrintWriter p=new PrintWriter(os);
			p.println(body);
			p.flush();
			p.close();
			os.close();
			InputStream is=httpUrlConnection.getInputStream();
			DocumentBuilderFactory documentBuilderFactory=MyTool.newDocumentBuilderFactory();
			// Entity references in the server's reply are left unexpanded while parsing.
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
			Document doc=documentBuilder.parse(is);
			Element root=doc.getDocumentElement();
			// This local shadows the status field; a value of "N" means no events came back, and
			// anything else is read as a list of key elements.
			String state=root.getElementsByTagName("state").item(0).getTextContent();
			if(state.equals("N")){
				Message msg=new Message();
				msg.arg1=11;
				handler.sendMessage(msg);
			}else{
				NodeList nodeList=root.getElementsByTagName("key");
				if(mode==0){
					// A mode 0 page is gathered in a local list and passed through msg.obj, so
					// list itself is only appended to on the UI thread.
					final ArrayList<DraftBean> page=new ArrayList<DraftBean>();
					for (int i = 0; i < nodeList.getLength(); i++) {
						Element element=(Element)nodeList.item(i);
						DraftBean bean=new DraftBean();
						// Titles arrive Base64-encoded and are decoded here; the other fields are
						// taken as plain text.
						bean.title=Base64Coder.decodeString(element.getElementsByTagName("title").item(0).getTextContent());
						bean.replyCount=element.getElementsByTagName("replyCount").item(0).getTextContent();
						bean.required_reply_time=element.getElementsByTagName("required_reply_time").item(0).getTextContent();
						bean.event_id=element.getElementsByTagName("event_id").item(0).getTextContent();
						page.add(bean);
					}
					Message msg=new Message();
					msg.arg1=10;
					msg.obj=page;
					handler.sendMessage(msg);
				}
				if(mode==1){
					for (int i = 0; i < nodeList.getLength(); i++) {
						Element element=(Element)nodeList.item(i);
						DraftBean bean=new DraftBean();
						bean.title=Base64Coder.decodeString(element.getElementsByTagName("title").item(0).getTextContent());
						bean.replyCount=element.getElementsByTagName("replyCount").item(0).getTextContent();
						bean.required_reply_time=element.getElementsByTagName("required_reply_time").item(0).getTextContent();
						bean.event_id=element.getElementsByTagName("event_id").item(0).getTextContent();
						// A refresh fills list1 directly from this thread, and the rows show only
						// when message 12 swaps it in.
						list1.add(bean);
					}
					Message msg=new Message();
					msg.arg1=12;
					handler.sendMessage(msg);
				}
				is.close();
			}
		} catch (Exception e) {
			Message msg=new Message();
			msg.arg1=MyConfig.MSG_FAILED;
			// arg2 tells the handler whether the failed request was a load-more (0), so it can
			// undo the page increment.
			msg.arg2=mode;
			handler.sendMessage(msg);
		}
	}
	@Override
	public void onClick(View v) {
		// Advances the page before the request is built, so the thread below asks for the next
		// page; a failure steps it back.
		pageNo++;
		btn1.setText("正在加载，请稍后...");
		btn1.setClickable(false);
		new Thread(){
			public void run() {
				
				String info=writeXml(String.valueOf(pageNo));
				post(info,0);
				
			};
		}.start();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent=new Intent(ClosedActivity.this,AffairsDetail.class);
		ArrayList<String>values=new ArrayList<String>();
		values.add(String.valueOf(eventClass));
		values.add(String.valueOf(state));
		// Row positions run one ahead of list indexes, so position - 1 picks the bean; the four
		// values follow the order AffairsDetail reads them: type, status, event id, title.
		values.add(list.get(position-1).event_id);
		values.add(list.get(position-1).title);
		intent.putStringArrayListExtra("D", values);
		startActivity(intent);
	}
	
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			if(msg.arg1==10){
				coverLine.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// New beans are appended after the earlier pages, and the footer is re-enabled for
				// the next load.
				list.addAll((ArrayList<DraftBean>) msg.obj);
				adapter.notifyDataSetChanged();
				btn1.setText("点击加载更多...");
				btn1.setClickable(true);
			}
			if(msg.arg1==11){
				listView.onRefreshComplete();
				Toast.makeText(ClosedActivity.this, "没有事件信息", Toast.LENGTH_SHORT).show();
				// The empty view replaces the whole frame only when nothing has loaded yet;
				// otherwise the loaded rows stay and only the footer reports that no more data
				// exists.
				if (list.size()==0)
				{
					fram_all.setVisibility(View.GONE);
					line_nothing.setVisibility(View.VISIBLE);
				}
				btn1.setText("没有更多信息");
				btn1.setClickable(false);
			}
			if(msg.arg1==12){
				listView.onRefreshComplete();
				// After this swap, list and list1 are the same object, so later message 10 appends
				// also land in list1 until the next refresh creates a new one.
				list=list1;
				adapter.notifyDataSetChanged();
				btn1.setText("点击加载更多...");
				btn1.setClickable(true);
			}
			if(msg.arg1==MyConfig.MSG_FAILED){
				coverLine.setVisibility(View.GONE);
				listView.onRefreshComplete();
				btn1.setText("点击加载更多...");
				btn1.setClickable(true);
				// Only a failed load-more with pageNo above 1 steps back; e.g. a failed request
				// for page 3 leaves pageNo at 2, so the next tap asks for page 3 again, while a
				// failed refresh keeps pageNo at 1.
				if(msg.arg2==0&&pageNo>1){
					pageNo--;
				}
				Toast.makeText(ClosedActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
			}
		};
	};
	private class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return list.size();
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
			View v=LayoutInflater.from(ClosedActivity.this).inflate(R.layout.affairs_list_item, null);
			TextView tv1=(TextView)v.findViewById(R.id.tv1);
			TextView tv2=(TextView)v.findViewById(R.id.tv2);
			TextView tv3=(TextView)v.findViewById(R.id.tv3);
			// Rows are numbered from 1 for display.
			tv1.setText(String.valueOf(position+1));
			tv2.setText(list.get(position).title);
			tv3.setText("未读回复:"+list.get(position).replyCount+"; 最后回复时间:"+list.get(position).required_reply_time);
			return v;
		}
	}
	@Override
	public void onRefresh() {
		// Refresh restarts at page 1 with an empty list1, so the current rows stay shown until the
		// new first page replaces them.
		pageNo=1;
		list1=new ArrayList<DraftBean>();
		getData(1);
	}
}
