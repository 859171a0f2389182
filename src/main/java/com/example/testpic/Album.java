/*
 * Holds one saved album's fields and derives the file path of its preview image in the local
 * cache.
 */
package com.example.testpic;

import android.graphics.Bitmap;

import com.melmenia.feimi.FeiMiApp;

import java.util.Date;

public class Album {
	public String usertempletid;
	public String templatename;
	public String createtime;
	public Date createDate;
	public String title;
	public String url;
	public String burl;
	public String img;
	public Bitmap albumBitmap;

	// 相册预览图在本地缓存中的路径
	public String albumPreviewPathInCache() {
		// For example, usertempletid "42" gives albumPreviewCachePath + "42.jpg". Before
		// initWorkPaths runs, the prefix is null and the result is "null42.jpg".
		return FeiMiApp.albumPreviewCachePath + usertempletid + ".jpg";
	}
}
