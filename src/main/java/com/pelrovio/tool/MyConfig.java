/*
 * Shared constants for the tool helpers: transition flags read by MyTool.MyAnim, dimension
 * selectors for MyTool.getDisplay, and the codes, Bundle key and poll count that MyTool.getData
 * uses to report a request's outcome.
 */
package com.pelrovio.tool;

/**
 * static variable
 */
public class MyConfig {

	public static final int EXIT_NORMAL = 1;

	public static final int EXIT_UNNORMAL = 2;

	public static final int WIDTH = 1;

	public static final int HEIGHT = 2;

	public static final int CONTETNT_HEIGHT = 3;

	public static final int STATUS = 4;

	public static final int MSG_SUCCESS = 100;

	public static final int MSG_FAILED = 200;

	public static final int MSG_FAILED_CONTENT = 300;

	public static final int ENTER_NORMAL = 3;

	public static final String TAG = "SFC";

	public static final String LOAD = "https://www.shipping-portal.example/mobile-login/login-new";

	public static final String REGISTER = "https://www.shipping-portal.example/user/register-mobile/register-new";

	/**
	 * Not final, so changing it at run time changes how many 500 ms polls the request threads make
	 * before giving up.
	 */
	public static int ENDTIME = 10;

	public static String TRACK = "https://www.parcel-tracking.example/track/track/to-xml-new?number=";
}
