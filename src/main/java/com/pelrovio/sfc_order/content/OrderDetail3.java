/*
 * Shows the package list of one order. onCreate reads the order code, binds the views, and
 * attaches MyAdapter, which is backed by listBean. A background thread then posts a request XML
 * with partialTeam 2 and parses the reply. The reply's state and its key elements select one of
 * three outcomes. State N sends 11. A reply with key elements fills listBean, count, file_type and
 * worth, then sends 10. A reply without key elements reads only worth and sends 12. The
 * main-thread handler then either refreshes the list and summary lines or swaps the content frame
 * for the empty layout; any exception sends MyConfig.MSG_FAILED.
 */
package com.pelrovio.sfc_order.content;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.adapter.Base64Coder;
import com.pelrovio.bean.Order_Detail_3_Bean;
import com.pelrovio.cover.R;
import com.pelrovio.tab.content.UserActivity;
import com.pelrovio.tool.MyConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public class OrderDetail3 extends Activity {
	private ListView listView;
	/**
	 * count, file_type and worth are set by post on the background thread and shown by the handler
	 * as the summary lines.
	 */
	private String order_code="",worth="",count="",file_type="";
	private LinearLayout coverLine;
	private RelativeLayout line_nothing;
	private ImageView img;
	private TextView tv1,tv2,tv3,tv03;
	private MyAdapter adapter;
	private AnimationDrawable frameAnimation;
	/**
	 * Only post adds beans, on the background thread. The adapter reads the list on the main
	 * thread once the arg1 10 branch calls notifyDataSetChanged.
	 */
	private ArrayList<Order_Detail_3_Bean> listBean;
	private FrameLayout fram_all;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail_3);
		order_code=getIntent().getStringExtra("H");
		// init must run first, because post appends to listBean, which init creates.
		init();
		getData();
		
	}
	private void init(){
		adapter=new MyAdapter();
		// listBean exists before setAdapter, at which point the list may already call getCount.
		listBean=new ArrayList<Order_Detail_3_Bean>();
		tv1=(TextView) findViewById(R.id.tv1);
		tv2=(TextView) findViewById(R.id.tv2);
		tv3=(TextView) findViewById(R.id.tv3);
		tv03=(TextView) findViewById(R.id.tv03);
		coverLine=(LinearLayout) findViewById(R.id.coverLine);
		line_nothing=(RelativeLayout) findViewById(R.id.line_nothing);
		img=(ImageView) findViewById(R.id.img);
		fram_all=(FrameLayout) findViewById(R.id.fram_all);
		listView=(ListView) findViewById(R.id.myList);
		listView.setAdapter(adapter);
		frameAnimation = (AnimationDrawable) img.getBackground(); //获取加载帧动画
		ViewTreeObserver.OnPreDrawListener opdl=new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				frameAnimation.start();
				return true;
			}
		};
		img.getViewTreeObserver().addOnPreDrawListener(opdl);
		
	}
	 private Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				if (msg.arg1==10) {
					// GONE removes the overlay from layout, where OrderDetail2 only hides it with
					// INVISIBLE.
					coverLine.setVisibility(View.GONE);
					// The list rereads listBean's size and rows, picking up every bean that post
					// added.
					adapter.notifyDataSetChanged();
					tv1.setText("包裹类型:"+file_type);
					tv2.setText("包裹总数:"+count);
					tv3.setText("合计申报价值:"+worth);
				}
				// 11 means the reply's state was exactly "N". The content frame is replaced by the
				// empty layout.
				if (msg.arg1==11) {
					Toast.makeText(OrderDetail3.this , "没有信息", Toast.LENGTH_SHORT).show();
					fram_all.setVisibility(View.GONE);
					line_nothing.setVisibility(View.VISIBLE);
				}
				// 12 means the state was not "N" but the reply had no key elements. The worth read
				// in that path is still shown, in tv03 on the empty layout.
				if (msg.arg1==12) {
					Toast.makeText(OrderDetail3.this , "没有信息", Toast.LENGTH_SHORT).show();
					fram_all.setVisibility(View.GONE);
					line_nothing.setVisibility(View.VISIBLE);
					tv03.setText("合计申报价值:"+worth);
				}
				// On failure only the overlay is removed; the content frame stays visible with its
				// empty list.
				if (msg.arg1==MyConfig.MSG_FAILED) {
					coverLine.setVisibility(View.GONE);
					Toast.makeText(OrderDetail3.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				}
				
			};
		};
	public void getData(){
		new Thread() {
        	public void run() {
        		post(writeXml());
        	}
        }.start();
		
	}
	//写XML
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

				serializer.startTag("", "order_code");
				serializer.text(order_code);
				serializer.endTag("", "order_code");
				
				serializer.startTag("", "partialTeam");
				// partialTeam 2 asks for the same address as OrderDetail2 but yields the reply
				// read below.
				serializer.text("2");
				serializer.endTag("", "partialTeam");
				
				serializer.endTag("", "root");
				serializer.endDocument();
				return writer.toString();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		//xml提交
		 public void post(String xml) {
			try {
				URL url = new URL("https://www.orderservice.example/order/order-mobile/info");
				HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setDoOutput(true);
				httpUrlConnection.setDoInput(true);
				httpUrlConnection.setRequestMethod("POST");
				OutputStream os = httpUrlConnection.getOutputStream();
				PrintWriter printWriter = new PrintWriter(os);
				printWriter.println(xml);
				printWriter.flush();
				os.close();
				printWriter.close();
				
				InputStream inputStream = httpUrlConnection.getInputStream();
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				//不解析外部实体
				documentBuilder.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				Document doc = documentBuilder.parse(inputStream);
				Element root = doc.getDocumentElement();
				
				// state is decoded before anything else. A missing state tag makes item(0) null,
				// and the whole reply ends in MSG_FAILED.
				String state=Base64Coder.decodeString(root.getElementsByTagName("state").item(0).getTextContent());
				if (state.equals("N")) {					
					 Message msg=new Message();
					 msg.arg1=11; 
					 handler.sendMessage(msg);
				}else{
				
				// getElementsByTagName searches all descendants of root, so a key element at any
				// depth counts toward this list.
				NodeList nodeList = root.getElementsByTagName("key");
				if (nodeList.getLength()!=0) {
					count=Base64Coder.decodeString(root.getElementsByTagName("sum").item(0).getTextContent());
					file_type=Base64Coder.decodeString(root.getElementsByTagName("file_type").item(0).getTextContent());
					// The numeric type is turned into display text: "0" becomes 暂无, "1" becomes 文件
					// and "2" becomes 货物/产品, while any other value is shown unchanged. For
					// example, "1" is displayed as 包裹类型:文件. The replacement texts never equal a
					// later code, so at most one branch applies.
					if (file_type.equals("0")) {
						file_type="暂无";
					}
					if (file_type.equals("1")) {
						file_type="文件";
					}
					if (file_type.equals("2")) {
						file_type="货物/产品";
					}
					// Each key element becomes one bean. Its fields are looked up inside that
					// element only, taking the first match and decoding it with Base64Coder.
					for (int i = 0; i < nodeList.getLength(); i++) {
						Element element = (Element) nodeList.item(i);
						Order_Detail_3_Bean bean=new Order_Detail_3_Bean();
						bean.custom_label=Base64Coder.decodeString(element.getElementsByTagName("custom_label").item(0).getTextContent()) ;				
						bean.detail_desc=Base64Coder.decodeString(element.getElementsByTagName("detail_desc").item(0).getTextContent()) ;					
						bean.detail_desc_cn=Base64Coder.decodeString(element.getElementsByTagName("detail_desc_cn").item(0).getTextContent()) ;					
						bean.origin=Base64Coder.decodeString(element.getElementsByTagName("origin").item(0).getTextContent()) ;					
						bean.detail_quantity=Base64Coder.decodeString(element.getElementsByTagName("detail_quantity").item(0).getTextContent()) ;			
						bean.detail_price=Base64Coder.decodeString(element.getElementsByTagName("detail_price").item(0).getTextContent()) ;				
						bean.hs_code=Base64Coder.decodeString(element.getElementsByTagName("hs_code").item(0).getTextContent()) ;	
						listBean.add(bean);
					}
					// worth is read after the loop. If it or any earlier tag is missing, the
					// exception skips the 10 message even though beans may already be in listBean.
					worth=Base64Coder.decodeString(root.getElementsByTagName("worth").item(0).getTextContent());
					
					 Message msg=new Message();
					 msg.arg1=10; 
					 handler.sendMessage(msg);				
					inputStream.close();
				}else{
					// Even without key elements, worth is read so that the arg1 12 branch can
					// display it.
					worth=Base64Coder.decodeString(root.getElementsByTagName("worth").item(0).getTextContent());
					 Message msg=new Message();
					 msg.arg1=12; 
					 handler.sendMessage(msg);	
				}
				}
			} catch (Exception e) {
				Message msg=new Message();
				msg.arg1=MyConfig.MSG_FAILED;
				handler.sendMessage(msg);
			}
		}
		
		//自定义适配器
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
				// A fresh row is inflated on every call, and convertView is ignored.
				View v=LayoutInflater.from(OrderDetail3.this).inflate(R.layout.order_detail_3_item, null);
				TextView tv0=(TextView) v.findViewById(R.id.tv0);
				TextView tv1=(TextView) v.findViewById(R.id.tv1);
				TextView tv2=(TextView) v.findViewById(R.id.tv2);
				TextView tv3=(TextView) v.findViewById(R.id.tv3);
				TextView tv4=(TextView) v.findViewById(R.id.tv4);
				TextView tv5=(TextView) v.findViewById(R.id.tv5);
				TextView tv6=(TextView) v.findViewById(R.id.tv6);
				TextView tv7=(TextView) v.findViewById(R.id.tv7);				
				// position starts at zero, so the first row is labelled 第1个包裹信息.
				tv0.setText("第"+(position+1)+"个包裹信息");
				// tv1 to tv7 show the bean's custom label, description, Chinese description,
				// origin, quantity, price and HS code, in that order.
				tv1.setText(listBean.get(position).custom_label);
				tv2.setText(listBean.get(position).detail_desc);
				tv3.setText(listBean.get(position).detail_desc_cn);
				tv4.setText(listBean.get(position).origin);
				tv5.setText(listBean.get(position).detail_quantity);
				tv6.setText(listBean.get(position).detail_price);
				tv7.setText(listBean.get(position).hs_code);
				
				return v;
			}
			
		}

}
