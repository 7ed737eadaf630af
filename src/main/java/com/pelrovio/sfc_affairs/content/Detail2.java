/*
 * Lists the replies to one event and lets some users add a reply. The intent supplies an event id
 * and a state code; the state decides whether the list is fetched and whether the reply button
 * shows. Fetching posts an XML request on a worker thread, decodes the Base64 XML reply into
 * ReplyBean objects with their attachments, and hands the list to the handler. Submitting from the
 * popup posts a second request. On success the handler clears the list and fetches it again, so
 * the new reply appears without leaving the screen.
 */
package com.pelrovio.sfc_affairs.content;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.adapter.Base64Coder;
import com.pelrovio.bean.AttachBean;
import com.pelrovio.bean.ReplyBean;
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

public class Detail2 extends Activity implements View.OnClickListener{
	private LinearLayout coverLine;
	private ImageView img;
	private ListView myListView;
	private ArrayList<ReplyBean> replyList;
	private LinearLayout line_nothing;
	private ArrayList<String> values;
	private AnimationDrawable animation;
	private String state;
	private String event_id;
	private Button btn_reply;
	private EditText et_reply;
	private PopupWindow popupWindow;
	private MyAdapter myAdapter;
	/**
	 * Text of the reply being submitted. onClick saves it before the worker thread reads it in
	 * writeReplyXml.
	 */
	private String str_reply ="";
	/**
	 * Message codes: 10 list loaded, 100 reply accepted, 101 reply rejected, 20 icon change on
	 * attachView, and MyConfig.MSG_FAILED for an exception in either request.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.arg1==101){
				coverLine.setVisibility(View.INVISIBLE);
				Toast.makeText(Detail2.this, "回复失败", Toast.LENGTH_SHORT).show();
			}
			if(msg.arg1==10){
				coverLine.setVisibility(View.INVISIBLE);
				// The field is replaced by the worker's list rather than copied into. MyAdapter
				// reads the field, so the notify shows the new rows.
				replyList = (ArrayList<ReplyBean>) msg.obj;
				myAdapter.notifyDataSetChanged();
				// An empty list reveals the placeholder; code 100 hides it again before each
				// reload.
				if(replyList.size()==0){
					line_nothing.setVisibility(View.VISIBLE);
				}
			}
			if(msg.arg1==MyConfig.MSG_FAILED){
				coverLine.setVisibility(View.INVISIBLE);
				Toast.makeText(Detail2.this, "网络连接超时", Toast.LENGTH_SHORT).show();
			}
			if(msg.arg1 == 20){
				attachView.findViewById(R.id.imageView1).setBackgroundResource(R.drawable.sfc_flie_complet);
			}
			// Sent after the server answered Y to a submitted reply. The cover stays up through
			// the reload and is hidden again when code 10 or a failure arrives.
			if(msg.arg1==100){
				if(coverLine.getVisibility()!=View.VISIBLE){
					coverLine.setVisibility(View.VISIBLE);
				}
				//重新加载前清空旧的回复，避免重复显示
				replyList.clear();
				line_nothing.setVisibility(View.GONE);
				myAdapter.notifyDataSetChanged();
				// Calling getData from the main thread is fine here because post starts its own
				// worker.
				getData();
			}
		};
	};
	private View attachView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.affairs_reply);
		values = getIntent().getStringArrayListExtra("F");
		// Extra F holds the event id first and the state code second.
		event_id = values.get(0);
		state = values.get(1);
		init();
		// State 1 never fetches; init has already hidden the cover and shown the empty placeholder
		// for it.
		if(!state.equals("1")){
			getData();
		}
	}
	public void init(){
		coverLine = (LinearLayout) findViewById(R.id.coverLine);
		img = (ImageView) findViewById(R.id.img);
		replyList = new ArrayList<ReplyBean>();
		line_nothing = (LinearLayout) findViewById(R.id.line_nothing);
		btn_reply = (Button) findViewById(R.id.btn_reply);
		myListView = (ListView) findViewById(R.id.listView1);
		// States 2 and 5 keep the reply button. State 1 hides the button and the cover and shows
		// the placeholder. Every other state only hides the button.
		if(state.equals("2")||state.equals("5")){
		} else if(state.equals("1")){
			coverLine.setVisibility(View.GONE);
			btn_reply.setVisibility(View.GONE);
			line_nothing.setVisibility(View.VISIBLE);
		} else {
			btn_reply.setVisibility(View.GONE);
		}
		animation = (AnimationDrawable) img.getBackground();
		// Starts the loading animation once the image is about to draw; returning true lets
		// drawing continue.
		ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
            	animation.start();
                return true;
            }
        };
        img.getViewTreeObserver().addOnPreDrawListener(opdl);
        myAdapter = new MyAdapter();
        myListView.setAdapter(myAdapter);
        // The activity itself handles this button and the two popup buttons in onClick.
        btn_reply.setOnClickListener(this);
	}
	/**
	 * 将数据发送给服务器，获取服务器返回的值
	 */
	public void getData(){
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
		new Thread(){
			public void run() {
				try{
					URL url = new URL("https://www.eventdesk.example/event/event-mobile/reply-list");
					HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
					httpUrlConnection.setDoOutput(true);
					httpUrlConnection.setDoInput(true);
					httpUrlConnection.setRequestMethod("POST");
					// connect is called explicitly; getOutputStream would also open the
					// connection.
					httpUrlConnection.connect();
					OutputStream os = httpUrlConnection.getOutputStream();
					PrintWriter printWriter = new PrintWriter(os);
					printWriter.println(s);
					printWriter.flush();
					printWriter.close();
					os.close();
					InputStream is = httpUrlConnection.getInputStream();
					DocumentBuilderFactory documentBuilderFactory = MyTool.newDocumentBuilderFactory();
					DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
					Document doc = documentBuilder.parse(is);
					Element root = doc.getDocumentElement();
					// Four of these node lists are read with the same index i, so username,
					// add_time, reply_content and count must each appear once per reply, in the
					// same order. A shorter list gives a null item and the failure message.
					NodeList nodeList1 = root.getElementsByTagName("username");
					NodeList nodeList2 = root.getElementsByTagName("add_time");
					NodeList nodeList3 = root.getElementsByTagName("reply_content");
					NodeList nodeList4 = root.getElementsByTagName("count");
					NodeList nodeList5 = root.getElementsByTagName("reply_attachment");
					final ArrayList<ReplyBean> page = new ArrayList<ReplyBean>();
					for(int i =0;i<nodeList1.getLength();i++){
						ReplyBean bean = new ReplyBean();
						bean.username = Base64Coder.decodeString(nodeList1.item(i).getTextContent());
						bean.add_time = Base64Coder.decodeString(nodeList2.item(i).getTextContent());
						bean.reply_content = Base64Coder.decodeString(nodeList3.item(i).getTextContent());
						String count = Base64Coder.decodeString(nodeList4.item(i).getTextContent());
						// When count is not 0, the i-th reply_attachment element is taken as this
						// reply's, which pairs correctly only if every reply has exactly one. For
						// example, a reply whose element has two key children gets two AttachBean
						// entries.
						if(!count.equals("0")){
							Element element = (Element) nodeList5.item(i);
							NodeList nodeList = element.getElementsByTagName("key");
							for(int j = 0;j<nodeList.getLength();j++){
								AttachBean attachBean = new AttachBean();
								Element element2 = (Element) nodeList.item(j);
								attachBean.attachment_name = Base64Coder.decodeString(element2.getElementsByTagName("attachment_name").item(0).getTextContent());
								attachBean.attachment_url = Base64Coder.decodeString(element2.getElementsByTagName("attachment_url").item(0).getTextContent());
								bean.attachList.add(attachBean);
							}
						}
						page.add(bean);
					}
					Message msg = new Message();
					msg.arg1=10;
					msg.obj=page;
					handler.sendMessage(msg);
					is.close();
					httpUrlConnection.disconnect();
				}catch(Exception e){
					Message msg = new Message();
					msg.arg1=MyConfig.MSG_FAILED;
					handler.sendMessage(msg);
				}
			};
		}.start();
	}
	
	
	/**
	 * Each row builds its own GridView adapter over that reply's attachments. Rows are inflated
	 * fresh and convertView is ignored.
	 */
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return replyList.size();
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
			View v = LayoutInflater.from(Detail2.this).inflate(R.layout.affairs_reply_item, null);
			TextView tv1 = (TextView) v.findViewById(R.id.tv1);
			TextView tv2 = (TextView) v.findViewById(R.id.tv2);
			TextView tv3 = (TextView) v.findViewById(R.id.tv3);
			TextView tv_show = (TextView) v.findViewById(R.id.tv_show);
			tv1.setText(replyList.get(position).username);
			tv2.setText(replyList.get(position).add_time);
			tv3.setText(replyList.get(position).reply_content);
			GridView grid_attach = (GridView) v.findViewById(R.id.grid_attach);
			final ArrayList<AttachBean> attachList = replyList.get(position).attachList;
			// tv_show is hidden only for a reply that has attachments.
			if(attachList.size()!=0){
				tv_show.setVisibility(View.GONE);
			}
			grid_attach.setAdapter(new BaseAdapter() {
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = LayoutInflater.from(Detail2.this).inflate(R.layout.attach_item, null);
					TextView tv = (TextView) v.findViewById(R.id.textView1);
					tv.setText(attachList.get(position).attachment_name);
					return v;
				}
				
				@Override
				public long getItemId(int position) {
					return 0;
				}
				
				@Override
				public Object getItem(int position) {
					return null;
				}
				
				@Override
				public int getCount() {
					return attachList.size();
				}
			});
			// Clicking an attachment opens it with ACTION_VIEW. The site host is prefixed to
			// attachment_url, so that value is used as a path on the server.
			grid_attach.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The attachment opens only when external storage is mounted; otherwise a
					// toast is shown instead.
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						Uri content_url = Uri.parse("https://www.eventdesk.example"+attachList.get(position).attachment_url);
						intent.setData(content_url);
						startActivity(intent);
					} else {
						Toast.makeText(Detail2.this, "对不起，您没有相应的权限", Toast.LENGTH_SHORT).show();
					}
				}
			});
			return v;
		}
		
	}
	
	/**
	 * btn_cancel and btn_add exist only in the popup, so p_show has already set popupWindow and
	 * et_reply before either can be clicked.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_reply:
			p_show();
			break;
		case R.id.btn_cancel:
			popupWindow.dismiss();
			break;
		case R.id.btn_add:
			// Empty text keeps the popup open and shows a toast. Otherwise the text is saved, the
			// popup closed and the cover shown while the submit runs.
			if(!et_reply.getText().toString().equals("")){
				str_reply = et_reply.getText().toString();
				popupWindow.dismiss();
				coverLine.setVisibility(View.VISIBLE);
				//将数据提交给服务器
				post();
			} else {
				Toast.makeText(this, "回复内容不能为空", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	/**
	 * 弹出回复框编写内容
	 */
	private void p_show(){
		// A new popup and EditText are created on each press, so text typed earlier is not kept.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.reply_p, null);
		et_reply = (EditText) v.findViewById(R.id.et_reply);
		Button btn_add = (Button) v.findViewById(R.id.btn_add);
		Button btn_cancel = (Button) v.findViewById(R.id.btn_cancel);
		btn_add.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		popupWindow = new PopupWindow(v,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		// The background drawable is what lets outside touches dismiss the popup. Making it
		// focusable lets the EditText receive input.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.setClippingEnabled(true);
		// Shown centred over the view with id line.
		popupWindow.showAtLocation((View) findViewById(R.id.line), Gravity.CENTER, 0, 0);
	}
	/**
	 * 将即将发送的数据转化成XML形式的字符串
	 */
	private String writeReplyXml(){
		// Builds the same fields as writeXml, plus replyContent taken from str_reply.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try{
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8",true);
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
				serializer.startTag("", "replyContent");
					serializer.text(str_reply);
				serializer.endTag("", "replyContent");
			serializer.endTag("", "root");
			serializer.endDocument();
			return writer.toString();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	/**
	 * 将数据发送给给服务器
	 */
	private void post(){
		new Thread(){
			public void run() {
				try{
					URL url = new URL("https://www.eventdesk.example/event/event-mobile/reply-submit");
					HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
					httpUrlConnection.setDoOutput(true);
					httpUrlConnection.setDoInput(true);
					httpUrlConnection.setRequestMethod("POST");
					httpUrlConnection.connect();
					OutputStream os = httpUrlConnection.getOutputStream();
					PrintWriter printWriter = new PrintWriter(os);
					// writeReplyXml runs here on the worker thread, reading str_reply as onClick
					// left it.
					printWriter.println(writeReplyXml());
					printWriter.flush();
					printWriter.close();
					os.flush();
					os.close();
					System.out.println("--------aaa-------");
					InputStream is = httpUrlConnection.getInputStream();

					System.out.println("-------bbb-----");
					DocumentBuilderFactory documentBuilderFactory = MyTool.newDocumentBuilderFactory();
					DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
					Document doc = documentBuilder.parse(is);
					Element root = doc.getDocumentElement();
					// success is Base64 text. Only the decoded value Y counts as accepted, and
					// anything else sends 101.
					String str = Base64Coder.decodeString(root.getElementsByTagName("success").item(0).getTextContent());
					if(str.equals("Y")){
						Message msg = new Message();
						msg.arg1=100;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.arg1=101;
						handler.sendMessage(msg);
					}
					is.close();
					httpUrlConnection.disconnect();
				}catch(Exception e){
					// Network and parsing failures both end here, including a missing success tag,
					// and the handler then hides the cover.
					e.printStackTrace();
					Message msg = new Message();
					msg.arg1=MyConfig.MSG_FAILED;
					handler.sendMessage(msg);
				}
			};
		}.start();
	}
}
