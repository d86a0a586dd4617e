/*
 * Runs ImageSDCard.saveBitmapDrawable on a single background thread, so saves run one at a time in
 * submission order and the caller never waits on disk. getInstance lazily creates the shared
 * instance used by AsyncImageLoader.
 */
package com.ralrorix.weibotopic.budeye.utils;

import android.graphics.drawable.BitmapDrawable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageSaver {
  
	private static AsyncImageSaver asyncImageSaver;
	
	private ExecutorService executorService;
	
	public AsyncImageSaver() {
		executorService = Executors.newSingleThreadExecutor();
	}
	
	/**
	 * 获取AsyncImageSaver单例
	 * 
	 * @return
	 */
	public static AsyncImageSaver getInstance() {
		if (asyncImageSaver == null) {
			asyncImageSaver = new AsyncImageSaver();
		}
		return asyncImageSaver;
	}
	
	/**
	 * 异步保存BitmapDrawable
	 *  
	 * @param drawable
	 * @param fileName
	 * @param cate
	 */
	public void saveBitmapDrawable(final BitmapDrawable drawable, final String fileName, final String cate) {
		executorService.submit(new Runnable() {
			public void run() {
				// A new ImageSDCard is made for each save.
				ImageSDCard imageSDCard = new ImageSDCard();
				imageSDCard.saveBitmapDrawable(drawable, fileName, cate);
			}
		});
	}
	
}
