/*
 * Scales a bitmap, with filtering, to an exact width and height without keeping its aspect ratio.
 */
package com.ty.ctr.tools;

import android.graphics.Bitmap;

/**
 * 工具
 * 
 */
public class Tools {

	// 把图片缩放到指定宽高
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
