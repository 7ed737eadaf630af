/*
 * Holds one reply's author, time and text, plus an empty attachment list created up front.
 */
package com.pelrovio.bean;

import java.util.ArrayList;

public class ReplyBean {
	public String username, add_time, reply_content;
	public ArrayList<AttachBean> attachList = new ArrayList<AttachBean>();
}
