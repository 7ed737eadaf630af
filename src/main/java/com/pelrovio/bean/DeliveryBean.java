/*
 * Public string fields for one delivery record; unset fields stay null.
 */
package com.pelrovio.bean;

public class DeliveryBean {
	public String pickup_code, pickup_date, number, pickup_bill_id;
}
