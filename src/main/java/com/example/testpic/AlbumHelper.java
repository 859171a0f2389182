/*
 * A lazily created singleton. Once init has stored a ContentResolver, it queries every external
 * image and groups their file paths into ImageBucket objects. Buckets are keyed by MediaStore
 * bucket id.
 */
package com.example.testpic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the device's images from MediaStore, grouped by bucket.
 */
public class AlbumHelper {
	private static AlbumHelper instance;
	/**
	 * Set by init; getImagesBucketList needs it to be set first.
	 */
	private ContentResolver cr;

	private AlbumHelper() {
	}

	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		cr = context.getContentResolver();
	}

	public List<ImageBucket> getImagesBucketList() {
		// Keyed by bucket id; LinkedHashMap keeps buckets in the order of their first row in the
		// cursor.
		LinkedHashMap<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		String[] columns = new String[] { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		// With no selection and no sort order, this returns all external images in the provider's
		// default order.
		Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
		// A null cursor gives an empty list.
		if (cur != null) {
			while (cur.moveToNext()) {
				String bucketId = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
				ImageBucket bucket = buckets.get(bucketId);
				// The display name is read only from a bucket's first row.
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
					buckets.put(bucketId, bucket);
				}
				ImageItem imageItem = new ImageItem();
				imageItem.imagePath = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
				bucket.imageList.add(imageItem);
			}
			cur.close();
		}
		// Every bucket returned holds at least one image, because a bucket is created only when a
		// row is about to be added to it.
		return new ArrayList<ImageBucket>(buckets.values());
	}
}
