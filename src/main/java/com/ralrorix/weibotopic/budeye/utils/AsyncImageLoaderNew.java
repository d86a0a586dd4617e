/*
 * Loads images with an added in-memory layer: soft references to drawables keyed by URL.
 * loadDrawable returns a cached drawable at once if its reference still holds a bitmap that has
 * not been recycled. Otherwise it returns null, and a pool thread runs loadImageFromUrl, which
 * tries the SD card, then downloads to IMAGE_PATH while reporting progress through mHandler; the
 * result is posted to OnImageLoad. Only downloaded images enter imageCache, and releaseBigImage
 * recycles and removes entries whose pixels exceed 1 MB.
 */
package com.ralrorix.weibotopic.budeye.utils;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.ralrorix.weibotopic.budeye.WeiboTopicApp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoaderNew {
  
	private static final String TAG = AsyncImageLoaderNew.class.getSimpleName();
	
	private static AsyncImageLoaderNew asyncImageLoaderNew;
	
	private static final int DOWNLOAD_PRELOAD = 0;
	private static final int DOWNLOAD_START = 1;
	private static final int DOWNLOAD_WORKING = 2;
	private static final int DOWNLOAD_FINISH = 3;
	
	/**
	 * Bound to the constructing thread's looper; obj must be a non-null ProgressBar for every code
	 * it handles.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			
			ProgressBar progressBar = (ProgressBar)msg.obj;
			
			switch (msg.what) {
			case DOWNLOAD_PRELOAD:
				progressBar.setProgress(0);
				progressBar.setVisibility(View.VISIBLE);
				break;
				
			case DOWNLOAD_START:
				progressBar.setMax(msg.arg1);
				break;
				
			case DOWNLOAD_WORKING:
				progressBar.setProgress(msg.arg2);
				break;
				
			case DOWNLOAD_FINISH:
				progressBar.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * 使用SoftReference实现图片内存缓存
	 */
	private Map<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	
	private ImageSDCard mImageSDCard = new ImageSDCard();
	
	private ExecutorService mExecutorService;
	
	/**
	 * Public, so besides the getInstance singleton, callers can build separate loaders, each with
	 * its own pool and memory cache.
	 */
	public AsyncImageLoaderNew() {
		mExecutorService = Executors.newFixedThreadPool(5);
		FileUtil.makeDir(mImageSDCard.IMAGE_PATH);
		FileUtil.makeDir(mImageSDCard.AVATAR_PATH);
		FileUtil.makeDir(mImageSDCard.IMAGE_SMALL_PATH);
	}
	
	/**
	 * 获取AsyncImageLoaderNew单例
	 * 
	 * @return AsyncImageLoaderNew
	 */
	public static AsyncImageLoaderNew getInstance() {
		if (asyncImageLoaderNew == null) {
			asyncImageLoaderNew = new AsyncImageLoaderNew();
		}
		return asyncImageLoaderNew;
	}
	
	/**
	 * 加载图片
	 * 
	 * @param imageUrl
	 * @param cate
	 * @param progressBar
	 * @param onImageLoad
	 */
	public Drawable loadDrawable(final String imageUrl, final String cate, final ProgressBar progressBar, final OnImageLoad onImageLoad) {
		
		// A key whose reference was cleared, or whose bitmap was recycled, falls through to a
		// reload.
		if (imageCache.containsKey(imageUrl)) {
			LogUtil.log(TAG, "SDCard(" + imageUrl + ") SoftReference exist the image");
			//从缓存中取出对应的图片
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			// The cast holds because loadImageFromUrl stores only BitmapDrawables in imageCache.
			BitmapDrawable drawable = (BitmapDrawable) softReference.get();
			
			if (drawable != null && !drawable.getBitmap().isRecycled()) {
				return drawable;
			}
		}
		
		//缓存中没有图片，则从网络上取出并显示
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				final BitmapDrawable bitmapDrawable = loadImageFromUrl(imageUrl, cate, progressBar);
				// Posts even when the result is null, so onLoad must accept null.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onImageLoad.onLoad(bitmapDrawable);
					}
				});
			}
		});
		
		
		// Null tells the caller the image will arrive through onImageLoad; on a cache hit the
		// callback is not called.
		return null;
	}
	
	/**
	 * 从URL加载图片
	 * 
	 * @param imageUrl
	 * @param cate
	 * @param progressBar
	 */
	private BitmapDrawable loadImageFromUrl(final String imageUrl,
					final String cate,
					final ProgressBar progressBar) {
		
		// The URL's MD5 names the cached file, so one URL always maps to one file per category.
		String md5Code = MD5Util.getMD5(imageUrl);
		BitmapDrawable bitmapDrawable = mImageSDCard.getDrawable(md5Code, cate);
		
		if (bitmapDrawable == null) {
			
			sendMsg(DOWNLOAD_PRELOAD, progressBar, 0, 0);
			
			LogUtil.log(TAG, "SDCard(" + imageUrl + "[" + md5Code + "]) don't exist the image");
			
			InputStream is = null;
			FileOutputStream fos = null;
			
			try {
				
				URL u = new URL (imageUrl);
				URLConnection conn = u.openConnection();
				
				conn.connect();
				is = conn.getInputStream();
				
				int fileSize = conn.getContentLength();
				// An unknown length (-1, as with a chunked body) is read to the end of the stream.
				if (fileSize != 0) {
					
					// Saved under IMAGE_PATH regardless of cate and overwritten if present.
					String fileName = mImageSDCard.IMAGE_PATH + "/" + md5Code + ".png";
					fos = new FileOutputStream(fileName, false);
					
					byte[] buf = new byte[1024];
					
					int downLoadFileSize = 0;
					int numread;
					
					sendMsg(DOWNLOAD_START, progressBar, fileSize, downLoadFileSize);
					
					while ( (numread = is.read(buf)) != -1) {
						fos.write(buf, 0, numread);
						downLoadFileSize += numread;
						sendMsg(DOWNLOAD_WORKING, progressBar, fileSize, downLoadFileSize);
					}
					
					fos.close();
					
					// Reloads the written file through ImageSDCard rather than decoding in memory.
					// The file is under IMAGE_PATH whatever cate is, so it is read as "image".
					bitmapDrawable = mImageSDCard.getDrawable(md5Code, "image");
					// Uses the density metrics stored on the app object instead of querying
					// resources.
					bitmapDrawable.setTargetDensity(WeiboTopicApp.APP.DM);
					
					sendMsg(DOWNLOAD_FINISH, progressBar, fileSize, downLoadFileSize);
					// The only place entries are added, so SD-card hits are not kept in memory and
					// are read from disk on each call.
					imageCache.put(imageUrl, new SoftReference<Drawable>(bitmapDrawable));
					
				}

			} catch (MalformedURLException e) {
				// Failures are only logged here, with no toast, and the method returns null.
				LogUtil.log(TAG, e.toString());
			} catch (IOException e) {
				LogUtil.log(TAG, e.toString());
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (fos != null)
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				// The bar is hidden after a failed download too.
				sendMsg(DOWNLOAD_FINISH, progressBar, 0, 0);
			}
		} else {
			
			LogUtil.log(TAG, "SDCard(" + imageUrl + "[" + md5Code + "] exist the image");
			sendMsg(DOWNLOAD_FINISH, progressBar, 0, 0);
			
		}
		
		// Null after a failed download or a zero-length response.
		return bitmapDrawable;
	}
	
	/**
	 * 释放1M以上的图片内存
	 */
	public void releaseBigImage() {
		// Removing through the iterator is allowed because the map is a ConcurrentHashMap.
		Set<Map.Entry<String, SoftReference<Drawable>>> entrys = imageCache.entrySet();
		Iterator<Map.Entry<String, SoftReference<Drawable>>> i = entrys.iterator();

		while (i.hasNext()) {

			Map.Entry<String, SoftReference<Drawable>> entry = i.next();
			String key = entry.getKey();
			SoftReference<Drawable> reference = entry.getValue();
			BitmapDrawable bitmapDrawable = (BitmapDrawable) reference.get();

			// Estimates 4 bytes per pixel: 600x500 gives 1,200,000, which is above 1,048,576 and
			// is recycled, while 500x500 gives 1,000,000 and is kept.
			if (bitmapDrawable != null
					&& bitmapDrawable.getBitmap().getWidth() * bitmapDrawable.getBitmap().getHeight() * 4 > 1024 * 1024) {
				// Frees the pixel memory; the entry is then removed so no later lookup returns the
				// dead bitmap.
				bitmapDrawable.getBitmap().recycle();
				i.remove();
				LogUtil.log(TAG, key + " is recycle");
			}
		}
	}

	/**
	 * Wraps the code, total and count in a Message delivered later on mHandler's thread.
	 */
	private void sendMsg(int flag, ProgressBar progressBar, int fileSize, int downloadSize) {
		
		Message msg = new Message();
		msg.obj = progressBar;
		msg.arg1 = fileSize;
		msg.arg2 = downloadSize;
		msg.what = flag;
		mHandler.sendMessage(msg);
		
	}

	/*
	 * Load image listener
	 */
	public interface OnImageLoad {
		public void onLoad(BitmapDrawable bitmapDrawable);
	}
	
}
