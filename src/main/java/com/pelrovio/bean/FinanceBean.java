/*
 * Public string fields for one finance record; unset fields stay null.
 */
package com.pelrovio.bean;

public class FinanceBean {
	public String type, money, current_balance, remark, time;
}
