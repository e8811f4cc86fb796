/*
 * Keeps the single application object in a static field once onCreate has run, and keeps a list of
 * the activities that callers register through addActivity.
 */
package com.dalrador.phoneassistance.util;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class ClientExitApplication extends Application {
	private static ClientExitApplication mInstance;
	private List<Activity> mActivityList = new LinkedList<Activity>();

	public static ClientExitApplication getInstance() {
		// Null until onCreate has run.
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public void addActivity(Activity activity) {
		mActivityList.add(activity);
	}
}
