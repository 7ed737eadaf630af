/*
 * Holds one attachment's name and URL; ReplyBean keeps a list of these.
 */
package com.pelrovio.bean;

public class AttachBean {
	public String attachment_name;
	public String attachment_url;
}
