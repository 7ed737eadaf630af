/*
 * Holds an order code and two recipient names, null until set.
 */
package com.pelrovio.bean;

public class OrderBean {
	public String order_code, recipient_name, recipient_en_name;
}
