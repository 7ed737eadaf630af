/*
 * Holds one tracking event's date, location and activity as public strings.
 */
package com.pelrovio.bean;

public class TrackBean {
	public String track_date, location, activity;
}
