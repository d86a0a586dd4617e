/*
 * Reads and writes cached images as PNG files on external storage, in a folder picked from a cate
 * string. Both methods build the path as folder + "/" + name + ".png" through getPath, so an image
 * is found only under a cate that maps to the folder it was saved in.
 */
package com.ralrorix.weibotopic.budeye.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import com.ralrorix.weibotopic.budeye.WeiboTopicApp;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SD card image cache: one folder per cate under the app's folder, one "<name>.png" per image.
 */
public class ImageSDCard {
  
	private static final String ROOT_PATH = Environment.getExternalStorageDirectory() + "/WeiboTopic";
	
	public static final String IMAGE_PATH = ROOT_PATH + "/image";
	public static final String AVATAR_PATH = ROOT_PATH + "/avatar";
	public static final String IMAGE_SMALL_PATH = ROOT_PATH + "/small";
	
	/**
	 * 从SDCard读取图片，没有则返回null
	 * 
	 * @param md5Code
	 * @param cate
	 * @return
	 */
	public BitmapDrawable getDrawable(String md5Code, String cate) {
		// decodeFile gives null for a missing file or one that cannot be decoded, so both cases
		// return null.
		Bitmap bitmap = BitmapFactory.decodeFile(getPath(cate) + "/" + md5Code + ".png");
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(WeiboTopicApp.getContext().getResources(), bitmap);
	}
	
	/**
	 * 把图片以PNG格式写入SDCard
	 * 
	 * @param drawable
	 * @param fileName
	 * @param cate
	 */
	public void saveBitmapDrawable(BitmapDrawable drawable, String fileName, String cate) {
		FileOutputStream fos = null;
		try {
			// false overwrites any existing file; if the folder is missing, the open throws a
			// FileNotFoundException, which is an IOException and is only logged.
			fos = new FileOutputStream(getPath(cate) + "/" + fileName + ".png", false);
			drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (IOException e) {
			LogUtil.log(ImageSDCard.class.getSimpleName(), e.toString());
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * "avatar"与"small"各有目录，其余的都在IMAGE_PATH
	 */
	private String getPath(String cate) {
		// Calling equals on the literal keeps a null cate from throwing; null falls through to
		// IMAGE_PATH.
		if ("avatar".equals(cate)) {
			return AVATAR_PATH;
		}
		if ("small".equals(cate)) {
			return IMAGE_SMALL_PATH;
		}
		return IMAGE_PATH;
	}
	
}
