/*
 * Sends one shipping-quote request and lists the quotes that come back. onCreate reads the
 * category extra, binds the views and starts a worker thread. That thread builds request XML from
 * the category and the shared SFCQuery values, POSTs it, and parses each "key" element of the
 * reply into a DataBean in listBean. The worker never touches views; it reports through the
 * handler, which on the main thread hides the loading cover, shows the empty view or shows a
 * toast. Tapping a row stores its bean in the static myBean and opens QueryDetailDetail; p_show
 * can instead show a bean's eight fields in a popup.
 */
package com.pelrovio.sfc_query.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.adapter.Base64Coder;
import com.pelrovio.bean.DataBean;
import com.pelrovio.cover.R;
import com.pelrovio.guide.content.SFCQuery;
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

public class QueryDetail extends Activity implements AdapterView.OnItemClickListener{
	
	private MyAdapter adapter;
	private LinearLayout coverLine;
	private LinearLayout line_nothing;
	private FrameLayout fram_all;
	private ListView myList;
	private ArrayList<DataBean> listBean;
	/**
	 * Category code from the launching intent, such as "ine"; it becomes the text of the request's
	 * category element.
	 */
	private String category = "";
	private PopupWindow popupWindow;
	/**
	 * Static so QueryDetailDetail can read the row tapped last; onItemClick sets it just before
	 * starting that activity.
	 */
	public static DataBean myBean = null;
	private TextView tv1;
	private TextView tv2;
	private TextView tv3;
	private TextView tv4;
	private ImageView img;
	private AnimationDrawable imageAnimation;
	/**
	 * The handler is built with the activity, on the main thread, so handleMessage runs there.
	 * arg1 10 means the parse finished. arg1 11 means the reply had no "key" elements.
	 * MyConfig.MSG_FAILED means the request or the parse failed.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.arg1==10){
				coverLine.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
			if(msg.arg1==11){
				fram_all.setVisibility(View.GONE);
				line_nothing.setVisibility(View.VISIBLE);
			}
			if(msg.arg1==MyConfig.MSG_FAILED){
				coverLine.setVisibility(View.GONE);
				Toast.makeText(QueryDetail.this, "网络连接超时", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.query_detail);
		init();
		// init has to run first: getData's worker reads category and fills listBean, and the
		// handler uses the views that init binds.
		getData();
	}
	
	public void init(){
		adapter = new MyAdapter();
		listBean = new ArrayList<DataBean>();
		category = getIntent().getStringExtra("category");
		tv1 = (TextView)findViewById(R.id.tv1);
		tv2 = (TextView)findViewById(R.id.tv2);
		tv3 = (TextView)findViewById(R.id.tv3);
		tv4 = (TextView)findViewById(R.id.tv4);
		coverLine = (LinearLayout)findViewById(R.id.coverLine);
		line_nothing = (LinearLayout)findViewById(R.id.line_nothing);
		fram_all = (FrameLayout)findViewById(R.id.fram_all);
		myList = (ListView)findViewById(R.id.myList);
		img = (ImageView)findViewById(R.id.img);
		myList.setAdapter(adapter);
		myList.setOnItemClickListener(this);
		
		// The ImageView's background has to be an AnimationDrawable, or this cast throws.
		imageAnimation=(AnimationDrawable) img.getBackground();
		// 在预绘制回调中启动帧动画，返回true表示继续当前绘制
		ViewTreeObserver.OnPreDrawListener opdl=new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				imageAnimation.start();
				return true;
			}
		};
		// Starting the animation from a pre-draw listener waits until the view is about to draw.
		// The listener stays registered and returns true, so start is called again before every
		// draw.
		img.getViewTreeObserver().addOnPreDrawListener(opdl);
	}
		
	private void getData() {
		// Network work runs off the main thread; the thread reports back only through handler
		// messages.
		new Thread() {
			@Override
			public void run() {
				post(writeXml());
			}
		}.start();
	}

	/**
	 * Builds the request body as UTF-8 XML: a root element holding category, division_id, country,
	 * length, height, weight and width, in that order, with all but category taken from SFCQuery's
	 * static fields. Any serializer error is rethrown unchecked on the worker thread before post
	 * runs, so no handler message is sent for it.
	 */
	private String writeXml() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "root");
				serializer.startTag("", "category");
				serializer.text(category);
				serializer.endTag("", "category");
				serializer.startTag("", "division_id");
				serializer.text(SFCQuery.division_id);
				serializer.endTag("", "division_id");
				//目的地
				serializer.startTag("", "country");
				serializer.text(SFCQuery.en_country);
				serializer.endTag("", "country");
				serializer.startTag("", "length");
				serializer.text(SFCQuery.length);
				serializer.endTag("", "length");
				serializer.startTag("", "height");
				serializer.text(SFCQuery.height);
				serializer.endTag("", "height");
				serializer.startTag("", "weight");
				serializer.text(SFCQuery.weight);
				serializer.endTag("", "weight");
				serializer.startTag("", "width");
				serializer.text(SFCQuery.width);
				serializer.endTag("", "width");
			serializer.endTag("", "root");
			serializer.endDocument();

			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Sends the XML as the POST body, parses the reply into a DOM and appends one DataBean to
	 * listBean for each key element. Each path sends one status message to the handler, except an
	 * empty reply, which sends 11 and then 10.
	 */
	private void post(String requestXml) {

		try {
			URL url = new URL("https://www.logistics-api.example/logistics/shipping-mobile/");
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setRequestMethod("POST");

			OutputStream outputStream = httpUrlConnection.getOutputStream();
			PrintWriter printWriter = new PrintWriter(outputStream);
			// println adds a line break after the XML; closing the writer and the stream ends the
			// body before the reply is read.
			printWriter.println(requestXml);
			printWriter.flush();
			printWriter.close();
			outputStream.close();
			
			// 接受返回值
			InputStream inputStream = httpUrlConnection.getInputStream();
			DocumentBuilderFactory documentBuilderFactory = MyTool.newDocumentBuilderFactory();
			// Entity references in the reply are left unexpanded by the parser.
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	        Document doc = documentBuilder.parse(inputStream);
	        Element root = doc.getDocumentElement();
	        NodeList nodeList = root.getElementsByTagName("key");
	        // With no key elements, message 11 switches to the empty view; the code then runs the
	        // empty loop and still sends 10, which hides coverLine.
	        if(nodeList.getLength()==0){
	        	Message msg = new Message();
				msg.arg1 = 11;
				handler.sendMessage(msg);
	        }
	        for ( int i = 0; i < nodeList.getLength(); i++){
	        	DataBean dataBean = new DataBean();
	        	Element element = (Element)nodeList.item(i);                          
	        	// Every key must carry all eight children. If one is missing, item(0) gives null
	        	// and the exception goes to the catch below, which sends MSG_FAILED.
	        	dataBean.cn_name = Base64Coder.decodeString(element.getElementsByTagName("cn_name").item(0).getTextContent());  
	        	dataBean.st_code = Base64Coder.decodeString(element.getElementsByTagName("st_code").item(0).getTextContent());  
	        	// Each value is Base64-decoded text. The fees and the total are then parsed as
	        	// doubles and cut to whole numbers by the int cast, so a decoded "12.7" is stored
	        	// as "12". Text that is not a number throws and ends in MSG_FAILED.
	        	dataBean.baseFee = (int)Double.parseDouble(Base64Coder.decodeString(element.getElementsByTagName("baseFee").item(0).getTextContent()))+"";
	        	dataBean.gasFee = (int)Double.parseDouble(Base64Coder.decodeString(element.getElementsByTagName("gasFee").item(0).getTextContent()))+"";
	        	dataBean.costTime = Base64Coder.decodeString(element.getElementsByTagName("costTime").item(0).getTextContent());  
	        	dataBean.is_tracking = Base64Coder.decodeString(element.getElementsByTagName("is_tracking").item(0).getTextContent());  
	        	dataBean.is_weight = Base64Coder.decodeString(element.getElementsByTagName("is_weight").item(0).getTextContent());  
	        	dataBean.total = (int)Double.parseDouble(Base64Coder.decodeString(element.getElementsByTagName("total").item(0).getTextContent()))+"";  
	        	listBean.add(dataBean);
	        }
	        // Sent only after the loop, so the list adapter is told about new rows once all of
	        // them have been added.
	        Message msg = new Message();
			msg.arg1 = 10;
			handler.sendMessage(msg);
			inputStream.close();
			return;
		} catch (Exception e) {
			Message msg = new Message();
			msg.arg1 = MyConfig.MSG_FAILED;
			handler.sendMessage(msg);
		}
	}
	
	private class MyAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			// The row count follows listBean, which the worker fills; the list shows the new rows
			// after message 10 calls notifyDataSetChanged.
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
			// A fresh row layout is inflated on every call and convertView is not reused, so four
			// new text views are built and added each time.
			View v = LayoutInflater.from(QueryDetail.this).inflate(R.layout.query_detail_item, null);
			LinearLayout line_contain = (LinearLayout)v.findViewById(R.id.line_contain);
			
			TextView tv01 = new TextView(QueryDetail.this);
			TextView tv02 = new TextView(QueryDetail.this);
			TextView tv03 = new TextView(QueryDetail.this);
			TextView tv04 = new TextView(QueryDetail.this);
			
			tv01.setTextColor(Color.BLACK);
			tv01.setPadding(5, 20, 5, 20);
			tv01.setGravity(Gravity.CENTER);
			tv01.setText(listBean.get(position).cn_name);
			
			tv02.setTextColor(Color.BLACK);
			tv02.setPadding(5, 20, 5, 20);
			tv02.setGravity(Gravity.CENTER);
			tv02.setText(listBean.get(position).costTime);
			
			tv03.setTextColor(Color.BLACK);
			tv03.setPadding(5, 20, 5, 20);
			tv03.setGravity(Gravity.CENTER);
			tv03.setText(listBean.get(position).total);
			
			tv04.setTextColor(Color.BLACK);
			tv04.setPadding(5, 20, 5, 20);
			tv04.setGravity(Gravity.CENTER);
			tv04.setText(" >> ");
			// The fourth cell shows a fixed arrow; its colour is set twice, and this orange value,
			// set last, is the one shown.
			tv04.setTextColor(Color.argb(255, 255, 51, 0));
			
			// Each cell takes the current width of the matching header view bound in init, tv1 to
			// tv4, so the row columns line up with the header.
			LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(tv1.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(tv2.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(tv3.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(tv4.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
			
			// A 2-pixel left margin separates the second, third and fourth cells; the first cell
			// has none.
			layoutParams2.setMargins(2, 0, 0, 0);
			layoutParams3.setMargins(2, 0, 0, 0);
			layoutParams4.setMargins(2, 0, 0, 0);

			line_contain.addView(tv01,layoutParams1);
			line_contain.addView(tv02,layoutParams2);
			line_contain.addView(tv03,layoutParams3);
			line_contain.addView(tv04,layoutParams4);
			return v;
		}
	}

	/**
	 * Shows the bean at position, which has to be a valid listBean index, in a focusable popup
	 * centred on the R.id.line view; outside touches are turned off and btn_close dismisses it.
	 */
	public void p_show(int position) {		
		Animation anim = AnimationUtils.loadAnimation(QueryDetail.this, R.anim.top_in_quick);
		
		LayoutInflater mLayoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = mLayoutInflater.inflate(R.layout.query_detail_p, null);

		popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation((View) findViewById( R.id.line ), Gravity.CENTER , 0 , 0);
		// The top_in_quick animation is set on the content view after the popup is already
		// showing.
		v.setAnimation(anim);
		v.setFocusableInTouchMode( true );

		Button btn_close=(Button) v.findViewById(R.id.btn_close);
		TextView tv_icon = (TextView)v.findViewById(R.id.tv_icon);
		TextView tv1 = (TextView)v.findViewById(R.id.tv1);
		TextView tv2 = (TextView)v.findViewById(R.id.tv2);
		TextView tv3 = (TextView)v.findViewById(R.id.tv3);
		TextView tv4 = (TextView)v.findViewById(R.id.tv4);
		TextView tv5 = (TextView)v.findViewById(R.id.tv5);
		TextView tv6 = (TextView)v.findViewById(R.id.tv6);
		TextView tv7 = (TextView)v.findViewById(R.id.tv7);
		TextView tv8 = (TextView)v.findViewById(R.id.tv8);

		btn_close.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}});

		// The title comes from SFCQuery.tv_title, as on the host screen; tv1 to tv8 then take the
		// eight DataBean fields in the order they are parsed in post.
		tv_icon.setText(SFCQuery.tv_title);
		tv1.setText(listBean.get(position).cn_name);
		tv2.setText(listBean.get(position).st_code);
		tv3.setText(listBean.get(position).baseFee);
		tv4.setText(listBean.get(position).gasFee);
		tv5.setText(listBean.get(position).costTime);
		tv6.setText(listBean.get(position).is_tracking);
		tv7.setText(listBean.get(position).is_weight);
		tv8.setText(listBean.get(position).total);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The tapped bean is handed over through the static myBean, not the intent; position
		// indexes listBean directly because each row maps to one bean.
		myBean = listBean.get(position);
		Intent intent = new Intent(QueryDetail.this, QueryDetailDetail.class);
		startActivity(intent);	
		MyTool.MyAnim(this, MyConfig.ENTER_NORMAL);
	}	
}
