/*
 * Static state shared by the picking screens. drr holds chosen image paths and bmp their strip
 * thumbnails, and ChooseImageGridAdapter keeps the two lists in step. revitionImageSize
 * downsamples a file by powers of two until it fits a box. cutPartImage centre-crops a content Uri
 * to a target ratio and scales the crop to the exact size.
 */
package com.example.testpic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The picked pictures (paths and their strip thumbnails) and the picture cutting.
 */
public class Bimp {
	public static List<String> drr = new ArrayList<String>();
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();

	// 缩略图: 宽高不超过 w x h
	public static Bitmap revitionImageSize(String path, int w, int h) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size and allocates no pixels.
		options.inJustDecodeBounds = true;
		InputStream in = new FileInputStream(path);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		options.inSampleSize = 1;
		// Example: 1000x600 into 150x150. At 4 the width is 250, still over 150, so the loop stops
		// at 8, giving 125x75. The result can be well under the box.
		while (options.outWidth / options.inSampleSize > w || options.outHeight / options.inSampleSize > h) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		in = new FileInputStream(path);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}

	// 按 w:h 比例居中裁剪, 再缩放为 w x h
	public static Bitmap cutPartImage(Context context, Uri uri, int w, int h) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		// 解码后仍不小于 w x h
		options.inSampleSize = Integer.highestOneBit(Math.max(1, Math.min(options.outWidth / w, options.outHeight / h)));
		options.inJustDecodeBounds = false;
		in = context.getContentResolver().openInputStream(uri);
		Bitmap src = BitmapFactory.decodeStream(in, null, options);
		in.close();
		int cutWidth = src.getWidth();
		// The crop starts as the full width at the w:h ratio. If that is taller than the image, it
		// switches to the full height. For example, 750x500 at 600:400 gives 750*400/600 = 500, so
		// it keeps 750x500.
		int cutHeight = src.getWidth() * h / w;
		if (cutHeight > src.getHeight()) {
			cutHeight = src.getHeight();
			cutWidth = src.getHeight() * w / h;
		}
		Bitmap part = Bitmap.createBitmap(src, (src.getWidth() - cutWidth) / 2, (src.getHeight() - cutHeight) / 2, cutWidth, cutHeight);
		Bitmap bitmap = Bitmap.createScaledBitmap(part, w, h, true);
		// createScaledBitmap can return its input when the size already matches, so part is
		// recycled only when a new bitmap was made.
		if (part != bitmap)
			part.recycle();
		// createBitmap can return src itself when the crop covers the whole image; this check
		// keeps the returned bitmap from being recycled.
		if (src != part && src != bitmap)
			src.recycle();
		return bitmap;
	}
}
