/*
 * Tracks one template's download state and reflects it on that template's row views. setState
 * picks the status icon shown in iv and decides whether the percentage text is visible, and
 * setProgress writes that text. iv, downloadProgress and downloadPoint must be set before either
 * setter is called.
 */
package com.example.testpic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenia.feimi.R;

public class DownloadItem {
	/**
	 * Possible state values; setState picks an icon for each one.
	 */
	public static final int UNDOWNLOAD = 0;
	public static final int DOWNLOADING = 1;
	public static final int DOWNLOADED = 2;
	public static final int DOWNLOAD_FAILED = 3;
	public static final int WATING = 4;

	public TemplateListItem item;
	public ImageView iv;
	public TextView downloadProgress;
	public TextView downloadPoint;
	/**
	 * Starts as UNDOWNLOAD, but the views stay unchanged until setState is first called.
	 */
	private int state = UNDOWNLOAD;
	public int position;
	private int progress = 0;

	public DownloadItem() {
	}

	public void setProgress(int value) {

		// The value is shown unclamped, so 42 displays as "42%".
		progress = value;
		downloadProgress.setText(progress + "%");
	}

	/**
	 * A value outside the five constants leaves bitmap null and clears the icon. Only DOWNLOADED
	 * hides downloadPoint, and no state shows it again.
	 */
	public void setState(int value) {
		state = value;

		Bitmap bitmap = null;
		if (state == DOWNLOADING) {
			bitmap = BitmapFactory.decodeResource(iv.getResources(), R.drawable.downloading);
			downloadProgress.setVisibility(View.VISIBLE);
		} else if (state == DOWNLOADED) {
			bitmap = BitmapFactory.decodeResource(iv.getResources(), R.drawable.downloaded);
			downloadProgress.setVisibility(View.INVISIBLE);
			
			downloadPoint.setVisibility(View.INVISIBLE);
		} else if (state == UNDOWNLOAD) {
			bitmap = BitmapFactory.decodeResource(iv.getResources(), R.drawable.downloadsmallbt);
			downloadProgress.setVisibility(View.INVISIBLE);
		}else if (state == WATING) {
			bitmap = BitmapFactory.decodeResource(iv.getResources(),
						R.drawable.waitdownload);
			downloadProgress.setVisibility(View.INVISIBLE);
		} else if (state == DOWNLOAD_FAILED) {
			bitmap = BitmapFactory.decodeResource(iv.getResources(), R.drawable.downloadsmallbt);
			downloadProgress.setVisibility(View.INVISIBLE);

		}

		iv.setImageBitmap(bitmap);
	}

	public int getState() {
		return state;
	}
}
