/*
 * Holds a news item's title, content and time as public strings.
 */
package com.pelrovio.bean;

public class NewsDataBean {
	public String title, content, time;
}
