/*
 * A process-wide registry of activities, reached through the lazily created getInstance, so
 * callers can finish all of them at once or also end the process.
 */
package com.pelrovio.tool;

import android.app.Activity;

import java.util.ArrayList;

/**
 * 记录打开的Activity, 用于一次关闭全部或退出程序
 */
public class MyApplication {
	private static MyApplication instance;
	/**
	 * Entries are removed only by exitCurrentAll and duplicates are not checked, so an activity
	 * registering in onCreate appears once per instance.
	 */
	private ArrayList<Activity> activities = new ArrayList<Activity>();

	public static synchronized MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	// 关闭记录的所有Activity
	public void exitCurrentAll() {
		// Activities already finishing are skipped so finish is not called on them twice.
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}

	// 关闭所有Activity并结束进程
	public void exit() {
		exitCurrentAll();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
