/*
 * Holds a user name, time and content as public strings, null until set.
 */
package com.pelrovio.bean;

public class Order_Detail_4_Bean {
	public String user_name, add_time, content;
}
