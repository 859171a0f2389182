package com.example.testpic;

import java.util.ArrayList;

/**
 * One folder (bucket) of the device's images.
 */
public class ImageBucket {
	public String bucketName;
	public ArrayList<ImageItem> imageList = new ArrayList<ImageItem>();
}
