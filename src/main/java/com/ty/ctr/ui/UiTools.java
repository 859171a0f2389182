/*
 * Converts dp to pixels and turns images read from the app's assets into bitmaps and drawables. A
 * bitmap that carries nine-patch data becomes a NinePatchDrawable, and any other bitmap becomes a
 * plain BitmapDrawable.
 */
package com.ty.ctr.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * 界面工具：尺寸换算，读取 assets 中的图片（kjswpic/...）
 * 
 */
public class UiTools {

	// dp 转 px
	public static int dip2px(Context context, int dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus
		// 0.5 gives 5.0, which casts to 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	// 读取 assets 中的图片，读不到返回 null
	public static Bitmap getAssetBitmap(Context context, String path) {
		// try-with-resources closes the asset stream whether decoding returns a bitmap or not.
		try (InputStream in = context.getAssets().open(path)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			// A missing or unreadable asset gives null rather than an exception, so callers must
			// check the result.
			return null;
		}
	}

	// 图片转 Drawable
	public static Drawable getBitmapDrawable(Bitmap bitmap) {
		return new BitmapDrawable(Resources.getSystem(), bitmap);
	}

	// 带 .9 信息的图片做成 NinePatchDrawable，否则普通 BitmapDrawable
	public static Drawable getNinePatchDrawable(Bitmap bitmap) {
		byte[] chunk = bitmap.getNinePatchChunk();
		// Only images compiled as nine-patch carry a valid chunk; a chunk that is missing or
		// invalid falls through to the plain drawable.
		if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
			return new NinePatchDrawable(Resources.getSystem(), bitmap, chunk, new Rect(), null);
		}
		return getBitmapDrawable(bitmap);
	}
}
