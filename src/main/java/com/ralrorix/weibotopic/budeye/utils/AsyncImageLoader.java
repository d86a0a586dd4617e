/*
 * Loads images by URL on a five-thread pool, looking first in the SD-card cache under the URL's
 * MD5 name and category and then over the network. The result is handed back through mHandler,
 * which is bound to the looper of the thread that first calls getInstance. The three load
 * overloads share this path but deliver differently: into an ImageView, to an OnImageLoad
 * callback, or to a callback while driving a ProgressBar. The first two decode straight from the
 * stream and queue a save through AsyncImageSaver. The progress variant writes the bytes to
 * IMAGE_PATH itself, decodes that file, and reports progress as Messages through sendMsg.
 */
package com.ralrorix.weibotopic.budeye.utils;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralrorix.weibotopic.budeye.WeiboTopicApp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {
  
	private static final String TAG = AsyncImageLoader.class.getSimpleName();
	
	/**
	 * Holds the one instance, created on the first getInstance call.
	 */
	private static AsyncImageLoader asyncImageLoader;
	
	/**
	 * Message what codes read by mHandler: PRELOAD shows the bar at zero, START sets its max from
	 * arg1, WORKING sets progress from arg2, and FINISH hides it.
	 */
	private static final int DOWNLOAD_PRELOAD = 0;
	private static final int DOWNLOAD_START = 1;
	private static final int DOWNLOAD_WORKING = 2;
	private static final int DOWNLOAD_FINISH = 3;
	
	/**
	 * Built with no Looper argument, so it runs messages and posted Runnables on the thread that
	 * constructs the loader. Every message it handles must carry a non-null ProgressBar in obj.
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
				// arg1 is the Content-Length; for example, 20480 for a 20 KB image.
				progressBar.setMax(msg.arg1);
				break;
				
			case DOWNLOAD_WORKING:
				// arg2 is the running byte count, so with a max of 20480 and full 1024-byte reads
				// the bar advances 1024 at a time.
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
	 * Resolves the cache folders and reads cached files by MD5 name and category.
	 */
	private ImageSDCard mImageSDCard = new ImageSDCard();
	
	private ExecutorService mExecutorService;
	
	private AsyncImageLoader() {
		// At most five loads run at once; further submissions wait in the pool's queue.
		mExecutorService = Executors.newFixedThreadPool(5);
		// Creates the three cache folders before any load tries to read or write them.
		FileUtil.makeDir(mImageSDCard.IMAGE_PATH);
		FileUtil.makeDir(mImageSDCard.AVATAR_PATH);
		FileUtil.makeDir(mImageSDCard.IMAGE_SMALL_PATH);
	}
	
	/**
	 * 获取AsyncImageLoader单例
	 * 
	 * @return AsyncImageLoader
	 */
	public static AsyncImageLoader getInstance() {
		if (asyncImageLoader == null) {
			asyncImageLoader = new AsyncImageLoader();
		}
		return asyncImageLoader;
	}
	
	/**
	 * 加载图片
	 * 
	 * @param url
	 * @param cate
	 * @param iv
	 */
	public void load(final String url, final String cate, final ImageView iv) {
		
		// A null or empty url is only logged: nothing is submitted and the ImageView is left
		// unchanged.
		if (!TextUtils.isEmpty(url)) {
			
			mExecutorService.submit(new Runnable() {
				
				// Kept as a field of the task so the Runnable posted at the end can read the final
				// result.
				private BitmapDrawable bitmapDrawable = null;
				
				@Override
				public void run() {
					
					// The URL's MD5 is the cache file name, so repeated loads of one URL hit the
					// same file.
					String md5Code = MD5Util.getMD5(url);
					// Null means this category holds no file for the URL, which triggers the
					// network path.
					bitmapDrawable = mImageSDCard.getDrawable(md5Code, cate);
					
					if (bitmapDrawable == null) {
						
						LogUtil.log(TAG, "SDCard(" + url + "[" + md5Code + "]) don't exist the image");
						
						InputStream is = null;
						
						try {
							URL u = new URL (url);
							is = u.openStream();
							// Decodes the whole response in memory; the disk copy is made
							// afterwards by the saver.
							bitmapDrawable = new BitmapDrawable(is);
							
							DisplayMetrics dm = WeiboTopicApp.getContext().getResources().getDisplayMetrics();
							// Scales the bitmap to the screen density so it is not drawn at the
							// default density.
							bitmapDrawable.setTargetDensity(dm);
							
							/*
							 * 从网络加载后，异步将图片写入到SDCard
							 */
							AsyncImageSaver.getInstance().saveBitmapDrawable(bitmapDrawable, md5Code, cate);

						} catch (MalformedURLException e) {
							LogUtil.log(TAG, e.toString());
							// On failure bitmapDrawable stays null, so after the toast nothing is
							// posted to the view.
							WeiboTopicApp.showToast("加载图片失败");
						} catch (IOException e) {
							LogUtil.log(TAG, e.toString());
							WeiboTopicApp.showToast("加载图片失败");
						} finally {
							if (is != null)
								try {
									is.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
						}
					} else {
						LogUtil.log(TAG, "SDCard(" + url + "[" + md5Code + "] exist the image");
					}
					
					// 把取得BitmapDrawable在主线程中设置到iv中去
					if (bitmapDrawable != null && iv != null) {
						// The view is changed only through mHandler, never on the pool thread;
						// nothing is posted if decoding failed or iv is null.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								iv.setImageDrawable(bitmapDrawable);
							}
						});
					}
				}
			});
		} else {
			LogUtil.log(TAG, "url is null or \"\"");
		}
	}
	
	/**
	 * 加载图片
	 * 
	 * @param url
	 * @param cate
	 * @param imageLoad
	 */
	public void load(final String url, final String cate, final OnImageLoad imageLoad) {
		
		// Same flow as the ImageView overload, but the result goes to imageLoad instead.
		if (!TextUtils.isEmpty(url)) {
			
			mExecutorService.submit(new Runnable() {
				
				private BitmapDrawable bitmapDrawable = null;
				
				@Override
				public void run() {
					
					String md5Code = MD5Util.getMD5(url);
					bitmapDrawable = mImageSDCard.getDrawable(md5Code, cate);
					
					if (bitmapDrawable == null) {
						
						LogUtil.log(TAG, "SDCard(" + url + "[" + md5Code + "]) don't exist the image");
						
						InputStream is = null;
						
						try {
							URL u = new URL (url);
							is = u.openStream();
							bitmapDrawable = new BitmapDrawable(is);
							
							DisplayMetrics dm = WeiboTopicApp.getContext().getResources().getDisplayMetrics();
							bitmapDrawable.setTargetDensity(dm);
							
							/*
							 * 从网络加载后，异步将图片写入到SDCard
							 */
							AsyncImageSaver.getInstance().saveBitmapDrawable(bitmapDrawable, md5Code, cate);

						} catch (MalformedURLException e) {
							LogUtil.log(TAG, e.toString());
							WeiboTopicApp.showToast("加载图片失败");
						} catch (IOException e) {
							LogUtil.log(TAG, e.toString());
							WeiboTopicApp.showToast("加载图片失败");
						} finally {
							if (is != null)
								try {
									is.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
						}
					} else {
						LogUtil.log(TAG, "SDCard(" + url + "[" + md5Code + "] exist the image");
					}
					
					// 在主线程中把取得的BitmapDrawable回调给imageLoad
					if (bitmapDrawable != null) {
						// When no image was found or decoded, onLoad is not called at all.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								imageLoad.onLoad(bitmapDrawable);
							}
						});
					}
				}
			});
		} else {
			LogUtil.log(TAG, "url is null or \"\"");
		}
	}
	
	/**
	 * 加载图片
	 * 
	 * @param url
	 * @param cate
	 * @param progressBar
	 * @param imageLoad
	 */
	public void load(final String url,
					final String cate,
					final ProgressBar progressBar,
					final OnImageLoad imageLoad) {
		
		if (!TextUtils.isEmpty(url)) {
			
			mExecutorService.submit(new Runnable() {
				
				private BitmapDrawable bitmapDrawable = null;
				
				@Override
				public void run() {
					
					String md5Code = MD5Util.getMD5(url);
					bitmapDrawable = mImageSDCard.getDrawable(md5Code, cate);
					
					if (bitmapDrawable == null) {
						
						// The bar is shown only when a download is needed; a cache hit only sends
						// FINISH.
						sendMsg(DOWNLOAD_PRELOAD, progressBar, 0, 0);
						
						LogUtil.log(TAG, "SDCard(" + url + "[" + md5Code + "]) don't exist the image");
						
						InputStream is = null;
						FileOutputStream fos = null;
						
						try {
							
							URL u = new URL (url);
							// Opens a URLConnection rather than a plain stream so that
							// Content-Length can scale the progress bar.
							URLConnection conn = u.openConnection();
							
							conn.connect();
							is = conn.getInputStream();
							
							int fileSize = conn.getContentLength();
							// When the length is 0, nothing is written or decoded: bitmapDrawable stays
							// null and no callback runs. An unknown length (-1, as with a chunked
							// body) is read to the end of the stream.
							if (fileSize != 0) {
								
								// Written under IMAGE_PATH as <md5>.png whatever cate is; the
								// false flag overwrites any earlier file.
								String fileName = mImageSDCard.IMAGE_PATH + "/" + md5Code + ".png";
								fos = new FileOutputStream(fileName, false);
								
								// Reads in 1024-byte chunks and sends one WORKING message per
								// read; a 20480-byte body in full chunks gives 20 messages.
								byte[] buf = new byte[1024];
								
								int downLoadFileSize = 0;
								int numread;
								
								sendMsg(DOWNLOAD_START, progressBar, fileSize, downLoadFileSize);
								
								while ( (numread = is.read(buf)) != -1) {
									fos.write(buf, 0, numread);
									downLoadFileSize += numread;
									sendMsg(DOWNLOAD_WORKING, progressBar, fileSize, downLoadFileSize);
								}
								
								// Closed before decoding so every byte is on disk when the file is
								// read back.
								fos.close();
								
								// Decoded from the file just written, so no AsyncImageSaver call
								// is needed on this path.
								bitmapDrawable = new BitmapDrawable(fileName);
								
								DisplayMetrics dm = WeiboTopicApp.getContext().getResources().getDisplayMetrics();
								bitmapDrawable.setTargetDensity(dm);
								
								// FINISH goes out here and again from finally; both only set the
								// bar to GONE.
								sendMsg(DOWNLOAD_FINISH, progressBar, fileSize, downLoadFileSize);
							}

						} catch (MalformedURLException e) {
							LogUtil.log(TAG, e.toString());
							WeiboTopicApp.showToast("加载图片失败");
						} catch (IOException e) {
							LogUtil.log(TAG, e.toString());
							WeiboTopicApp.showToast("加载图片失败");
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
						
						LogUtil.log(TAG, "SDCard(" + url + "[" + md5Code + "] exist the image");
						// Hides the bar on a cache hit in case it was shown earlier.
						sendMsg(DOWNLOAD_FINISH, progressBar, 0, 0);
						
					}
					
					// 在主线程中把取得的BitmapDrawable回调给imageLoad
					if (bitmapDrawable != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								imageLoad.onLoad(bitmapDrawable);
							}
						});
					}
				}
			});
		} else {
			LogUtil.log(TAG, "url is null or \"\"");
		}
	}
	
	/**
	 * Packs the code, total and count into a Message for mHandler; delivery is asynchronous, so
	 * the bar can lag the bytes read.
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
		/**
		 * Called on mHandler's thread, and only with a non-null drawable.
		 */
		public void onLoad(BitmapDrawable bitmapDrawable);
	}
	
}
