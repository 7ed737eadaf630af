/*
 * Public string fields for one draft entry; unset fields stay null.
 */
package com.pelrovio.bean;

public class DraftBean {
	public String title, replyCount, required_reply_time, event_id;
}
