/*
 * Keeps the running Application in a static field and its display metrics, both set in onCreate,
 * so APP and getContext are null before that, and lets any thread show a toast.
 */
package com.ralrorix.weibotopic.budeye;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

public class WeiboTopicApp extends Application {
  
	public static WeiboTopicApp APP;
	
	public DisplayMetrics DM;
	
	@Override
	public void onCreate() {
		super.onCreate();
		APP = this;
		DM = getResources().getDisplayMetrics();
	}
	
	public static Context getContext() {
		return APP;
	}
	
	/**
	 * 在主线程中显示Toast，任何线程都可调用
	 * 
	 * @param msg
	 */
	public static void showToast(final String msg) {
		// Each call makes a Handler on the main looper, so the toast appears only once the main
		// thread runs the posted task.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(APP, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
}
