/*
 * Shows a summary for one event: a background thread posts an XML request carrying the current
 * user's code, token and key plus the event id, then parses the XML reply. A successful reply
 * fills three text views with the decoded name, count and weight. A reply whose state is "N"
 * clears them, and any failure shows a toast. The worker thread stores results in fields and
 * signals the UI-thread handler through arg1 codes, and the handler hides the loading cover in
 * every case.
 */
package com.pelrovio.sfc_affairs.content;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.adapter.Base64Coder;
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
import org.xmlpull.v1.XmlSerializer;

public class Detail5 extends Activity{
	
	private TextView tv1,tv2,tv3;
	private LinearLayout coverLine;
	private String event_id;
	private ImageView img;
	/**
	 * Only element 0 is read, as the event id.
	 */
	private ArrayList<String> values;
	private AnimationDrawable animation;
	/**
	 * Written by the worker thread in post before message 10 is sent, then read by the handler on
	 * the UI thread.
	 */
	private String name,allcount,allweight;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("----------------关闭仓储");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_close_store);
		// The "F" extra must hold at least one string, or onCreate throws here.
		values=getIntent().getStringArrayListExtra("F");
		event_id=values.get(0);
		init();
		
		// writeXml is evaluated inside the thread before post is entered, so its RuntimeException
		// is not caught by post's catch block.
		new Thread(){
			public void run() {
				
				post(writeXml());
			};
		}.start();
	}
	public void init(){
		tv1=(TextView) findViewById(R.id.tv1);
		tv2=(TextView) findViewById(R.id.tv2);
		tv3=(TextView) findViewById(R.id.tv3);
		coverLine=(LinearLayout) findViewById(R.id.coverLine);
		img=(ImageView) findViewById(R.id.img);
		// The layout must give img an AnimationDrawable background, or this cast fails.
		animation=(AnimationDrawable) img.getBackground();
		ViewTreeObserver.OnPreDrawListener opdl=new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				animation.start();
				return true;
			}
		};
		img.getViewTreeObserver().addOnPreDrawListener(opdl);
	}
	/**
	 * Unlike onCreate, this runs the request on the calling thread.
	 */
	public void getData(){
		post(writeXml());
	}
	
public String writeXml() {
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			
			serializer.startTag("", "root");
			{
				// Credentials come from static fields on UserActivity, so they must be set before
				// this activity starts.
				serializer.startTag("", "user_code");// code
				serializer.text(UserActivity.currentUserName);
				serializer.endTag("", "user_code");
				
				serializer.startTag("", "user_token");// token
				serializer.text(UserActivity.user_token);
				serializer.endTag("", "user_token");
				
				serializer.startTag("", "user_key");// key
				serializer.text(UserActivity.user_key);
				serializer.endTag("", "user_key");
				
				serializer.startTag("", "eventId");
				serializer.text(event_id);
				serializer.endTag("", "eventId");
				
			}
			serializer.endTag("", "root");
			serializer.endDocument();
			
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	public void post(String xml) {
		try {
			URL url = new URL("https://api.example/event/event-mobile/weight");

			HttpURLConnection httpUrlConnection = (HttpURLConnection) url
					.openConnection();
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setRequestMethod("POST");
			
			OutputStream os = httpUrlConnection.getOutputStream();
			PrintWriter pw = new PrintWriter(os);// 输出流
			pw.println(xml);
			pw.flush();
			os.close();
			pw.close();
			
			InputStream is = httpUrlConnection.getInputStream();
			
			DocumentBuilderFactory factory = MyTool.newDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);
			Element root = doc.getDocumentElement();
			// The state value is Base64-decoded before the comparison; if the reply lacks a state
			// element, item(0) is null, the call throws, and the catch reports MSG_FAILED.
			String state=Base64Coder.decodeString(root.getElementsByTagName("state").item(0).getTextContent());
			if(state.equals("N")){
				Message msg=new Message();
				msg.arg1=11;
				handler.sendMessage(msg);
			}else{
				// Each of these needs its element in the reply, or the resulting exception turns
				// the whole reply into a failure.
				name=Base64Coder.decodeString(root.getElementsByTagName("name").item(0).getTextContent());
				allcount=Base64Coder.decodeString(root.getElementsByTagName("allcount").item(0).getTextContent());
				allweight=Base64Coder.decodeString(root.getElementsByTagName("allweight").item(0).getTextContent());
				Message msg=new Message();
				msg.arg1=10;
				handler.sendMessage(msg);
				is.close();
			}
		} catch (Exception e) {
			// Any connection, parse or decode error ends here.
			Message msg=new Message();
			msg.arg1=MyConfig.MSG_FAILED;
			handler.sendMessage(msg);
		}
	}
/**
 * Message codes are 10 for data, 11 for no data and MyConfig.MSG_FAILED for failure, and every
 * branch hides the loading cover.
 */
private Handler handler=new Handler(){
	public void handleMessage(android.os.Message msg) {
		
		if(msg.arg1==10){
			coverLine.setVisibility(View.INVISIBLE);
			tv1.setText(name);
			tv2.setText(allcount);
			tv3.setText(allweight);

		}
		if(msg.arg1==11){
			coverLine.setVisibility(View.INVISIBLE);
			// Clears the text views so no earlier values stay shown next to the toast.
			tv1.setText("");
			tv2.setText("");
			tv3.setText("");
			Toast.makeText(Detail5.this, "没有相关信息", Toast.LENGTH_SHORT).show();
		}
		if(msg.arg1==MyConfig.MSG_FAILED){
			coverLine.setVisibility(View.INVISIBLE);
			// On failure the text views keep whatever they showed before.
			Toast.makeText(Detail5.this, "网络连接超时", Toast.LENGTH_SHORT).show();
		}
		
	};
};
}
