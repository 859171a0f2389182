package com.example.testpic;

import java.io.Serializable;

/**
 * One image of the device, as MediaStore lists it.
 */
public class ImageItem implements Serializable {
	public String imagePath;
}
