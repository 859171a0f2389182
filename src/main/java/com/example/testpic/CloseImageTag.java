package com.example.testpic;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Tag of a picked picture's close button in the strip: its strip view, path and thumbnail.
 */
public class CloseImageTag {
	public View convertView;
	public String path;
	public Bitmap bmp;

	public CloseImageTag(View convertView, int index, String path, Bitmap bmp) {
		this.convertView = convertView;
		this.path = path;
		this.bmp = bmp;
	}
}
