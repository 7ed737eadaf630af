/*
 * Static UI and request helpers for activities: toasts, a full-screen loading popup, transition
 * animations, stored screen sizes, keyboard hiding, XML building and asynchronous requests.
 * getData and getDataWithoutXml start a MyNet request, then poll its parsed root element on a
 * background thread and report the outcome to the caller's Handler. On success the element is left
 * in the shared static root, which the caller reads after the message arrives. Each call clears
 * root first, so a request started before the previous message is handled replaces what the
 * earlier caller would read.
 */
package com.pelrovio.tool;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.pelrovio.adapter.Base64Coder;
import com.pelrovio.cover.R;
import com.pelrovio.net.MyNet;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class MyTool {

	/**
	 * 解析服务器回复用的工厂: 禁止 DOCTYPE，防止外部实体注入；解析器不支持时忽略
	 */
	public static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
		}
		return factory;
	}

	/**
	 * toast的使用实现
	 * 
	 */
	public static void ToastShow(Context context, String show) {

		Toast.makeText(context, show, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 加载框
	 * 
	 */
	public static PopupWindow init_p(Context context, PopupWindow p) {
		View view = LayoutInflater.from(context).inflate(R.layout.popu_loading_text, null);

		final ImageView img = (ImageView) view.findViewById(R.id.img);
		// The layout's img background must be an AnimationDrawable, or this cast throws
		// ClassCastException.
		final AnimationDrawable animation = (AnimationDrawable) img.getBackground();

		// Starting the animation from a pre-draw callback defers it until the view is attached and
		// about to draw; the listener stays registered, so start() runs before every frame, and
		// returning true lets each frame draw.
		ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {

				animation.start();
				return true;
			}
		};

		img.getViewTreeObserver().addOnPreDrawListener(listener);
		// The popup fills the whole window and is focusable, so it takes touch and key input while
		// the loading view shows; the caller still has to show and dismiss it.
		PopupWindow popupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setFocusable(true);
		return popupWindow;
	}

	/**
	 * 屏幕切换的动画
	 * 
	 */
	public static void MyAnim(android.app.Activity activity, int flag) {
		// Flags outside the three cases leave the default transition; as with any
		// overridePendingTransition call, it only takes effect right after startActivity or
		// finish.
		switch (flag) {
		case MyConfig.EXIT_NORMAL:
			activity.overridePendingTransition(R.anim.activity_alpha_in, R.anim.activity_left_out);
			break;
		case MyConfig.EXIT_UNNORMAL:
			activity.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
			break;
		case MyConfig.ENTER_NORMAL:
			activity.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_alpha_out);
			break;
		}
	}

	/**
	 * 得到屏幕尺寸
	 */
	public static int getDisplay(int flag, android.app.Activity activity) {

		int realInfoInt = 0;
		// Values come from the private display preferences; a key never stored, or a flag outside
		// the four cases, yields 0.
		SharedPreferences shareInfo = activity.getSharedPreferences("display", Context.MODE_PRIVATE);
		switch (flag) {
		case MyConfig.WIDTH:
			realInfoInt = shareInfo.getInt("width", 0);
			break;
		case MyConfig.HEIGHT:
			realInfoInt = shareInfo.getInt("height", 0);
			break;
		case MyConfig.CONTETNT_HEIGHT:
			realInfoInt = shareInfo.getInt("contentHeight", 0);
			break;
		case MyConfig.STATUS:
			realInfoInt = shareInfo.getInt("status", 0);
			break;
		}
		return realInfoInt;
	}

	/**
	 * 隐藏键盘的方法
	 */
	public static void hideKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view only supplies the window token; flag 0 hides the keyboard however it was shown.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	// 保存返回来的xml的根目录
	public static Element root = null;

	/**
	 * 返回来的有xml格式的请求,返回值是xml的根目录(带有状态和消息内容)
	 * 
	 */
	public static void getData(String strUrl, String xml, final Handler handler) {
		// 将保存根目录的变量清空
		root = null;

		// The request is started through MyNet; the thread below learns of its result only by
		// polling net.getRoot().
		final MyNet net = new MyNet(strUrl, xml);
		net.getData();

		new Thread() {

			@Override
			public void run() {
				// The bound is inclusive, so with ENDTIME 10 there are 11 polls, each followed by
				// a 500 ms sleep when no root has arrived, giving up after about 5.5 s.
				for (int i = 0; i <= MyConfig.ENDTIME; i++) {

					// 每隔500毫秒尝试一次
					Element ele = net.getRoot();
					if (ele != null) {

						// 缺少status或message标签时为null,按下面无状态的回复处理
						Node statusNode = ele.getElementsByTagName("status").item(0);
						Node messageNode = ele.getElementsByTagName("message").item(0);
						String status = statusNode == null ? null : statusNode.getTextContent();
						String message = messageNode == null ? null : messageNode.getTextContent();
						// Only this variant passes the message text through Base64Coder before it
						// is used as error text.
						message = message == null ? null : Base64Coder.decodeString(message);

						// A root without status or message is treated as success and stored in
						// root.
						if (status == null || message == null) {
							root = ele;
							Message msg = new Message();
							msg.arg1 = MyConfig.MSG_SUCCESS;
							handler.sendMessage(msg);
							return;
						}

						// Status 0 reports the server message under the TAG key with msg.what set,
						// while success and timeout set msg.arg1, so the Handler must check both
						// fields.
						if (status.equals("0")) {
							Message msg = new Message();
							msg.what = MyConfig.MSG_FAILED_CONTENT;
							Bundle data = new Bundle();
							data.putString(MyConfig.TAG, message);
							msg.setData(data);
							handler.sendMessage(msg);
							return;
						} else if (status.equals("1") || status.equals("0")) {
							root = ele;
							Message msg = new Message();
							msg.arg1 = MyConfig.MSG_SUCCESS;
							handler.sendMessage(msg);
							return;
						} else {
							Message msg = new Message();
							msg.what = MyConfig.MSG_FAILED_CONTENT;
							Bundle data = new Bundle();
							data.putString(MyConfig.TAG, "服务器端数据错误,请重试");
							msg.setData(data);
							handler.sendMessage(msg);
							return;
						}
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
				}

				// Reached only when every poll found no root; the caller gets MSG_FAILED and root
				// stays null.
				Message msg = new Message();
				msg.arg1 = MyConfig.MSG_FAILED;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 返回来的有xml格式的请求,返回值是xml的根目录(带有状态和消息内容)
	 * 
	 */
	public static void getDataWithoutXml(String strUrl, final Handler handler) {
		// 将保存根目录的变量清空
		root = null;

		// Same flow as getData, sent with an empty body, and the message text is used as returned
		// without Base64 decoding.
		final MyNet net = new MyNet(strUrl, "");
		net.getData();

		new Thread() {

			@Override
			public void run() {
				for (int i = 0; i <= MyConfig.ENDTIME; i++) {

					// 每隔500毫秒尝试一次
					Element ele = net.getRoot();
					if (ele != null) {

						// 缺少status或message标签时为null,按下面无状态的回复处理
						Node statusNode = ele.getElementsByTagName("status").item(0);
						Node messageNode = ele.getElementsByTagName("message").item(0);
						String status = statusNode == null ? null : statusNode.getTextContent();
						String message = messageNode == null ? null : messageNode.getTextContent();

						if (status == null || message == null) {
							root = ele;
							Message msg = new Message();
							msg.arg1 = MyConfig.MSG_SUCCESS;
							handler.sendMessage(msg);
							return;
						}

						if (status.equals("0")) {
							Message msg = new Message();
							msg.what = MyConfig.MSG_FAILED_CONTENT;
							Bundle data = new Bundle();
							data.putString(MyConfig.TAG, message);
							msg.setData(data);
							handler.sendMessage(msg);
							return;
						} else if (status.equals("1") || status.equals("0")) {
							root = ele;
							Message msg = new Message();
							msg.arg1 = MyConfig.MSG_SUCCESS;
							handler.sendMessage(msg);
							return;
						} else {
							Message msg = new Message();
							msg.what = MyConfig.MSG_FAILED_CONTENT;
							Bundle data = new Bundle();
							data.putString(MyConfig.TAG, "服务器端数据错误,请重试");
							msg.setData(data);
							handler.sendMessage(msg);
							return;
						}
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
				}

				Message msg = new Message();
				msg.arg1 = MyConfig.MSG_FAILED;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * xml的封装
	 * 
	 */
	public static String writeXml(String[] str1, String[] str2) {
		XmlSerializer xmlSerializer = Xml.newSerializer();

		StringWriter sw = new StringWriter();
		try {
			xmlSerializer.setOutput(sw);
			// The second argument writes standalone='yes' into the declaration.
			xmlSerializer.startDocument("UTF-8", true); // 设置文件头
			xmlSerializer.startTag("", "xml");
			// str2 must hold at least as many entries as str1, each value pairing with the tag
			// name at the same index; for tags a, b and values 1, 2 the output is an xml element
			// holding <a>1</a><b>2</b> after the declaration.
			for (int i = 0; i < str1.length; i++) {
				xmlSerializer.startTag("", str1[i]);
				xmlSerializer.text(str2[i]);
				xmlSerializer.endTag("", str1[i]);
			}

			xmlSerializer.endTag("", "xml");
			xmlSerializer.endDocument();
			String xml = sw.toString(); // 导出xml格式的string
			return xml;
		} catch (Exception e) {
			// Serializer errors surface as an unchecked RuntimeException wrapping the cause, so
			// callers are not forced to catch them.
			throw new RuntimeException(e);
		}
	}
}
