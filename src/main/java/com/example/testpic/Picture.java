/*
 * Data for one image or text slot on a page; pageIndex stays -1 until a Page adds it.
 */
package com.example.testpic;

import org.json.JSONObject;

public class Picture {
	public String name;
	public String origName;
	public int width;
	public int height;
	
	public boolean changed = false;
	public boolean isText = false;

	public int pageIndex = -1;

	public JSONObject obj = null;
	public String origText = null;
	public String userText = null;
}
