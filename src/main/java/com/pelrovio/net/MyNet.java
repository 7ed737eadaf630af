/*
 * Each getData call starts its own thread. It POSTs xml as UTF-8 when present and otherwise sends
 * a plain GET, then parses the reply into a DOM root. Callers poll getRoot, which stays null until
 * parsing succeeds and also after any failure.
 */
package com.pelrovio.net;

import com.pelrovio.tool.MyTool;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class MyNet {
	private String url, xml;
	// 返回xml的根节点, 未返回或失败时为null
	private volatile Element root = null;

	public MyNet(String url, String xml) {
		this.url = url;
		this.xml = xml;
	}

	/**
	 * 在子线程中请求: xml不为空时POST, 否则GET
	 */
	public void getData() {
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					// The ten-second limits apply separately to connecting and to reading.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					if (xml != null && xml.length() > 0) {
						conn.setDoOutput(true);
						conn.setRequestMethod("POST");
						OutputStream os = conn.getOutputStream();
						os.write(xml.getBytes("UTF-8"));
						os.close();
					}
					InputStream is = conn.getInputStream();
					DocumentBuilderFactory factory = MyTool.newDocumentBuilderFactory();
					// The volatile write makes the parsed root visible to whichever thread calls
					// getRoot.
					root = factory.newDocumentBuilder().parse(is).getDocumentElement();
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

	public Element getRoot() {
		return root;
	}
}
