/*
 * Holds one entry's user name, time and note as public strings.
 */
package com.pelrovio.bean;

public class OperateBean {
	public String username, add_time, note;
}
