/*
 * Holds one page's pictures in two lists, image pictures and text pictures, created by the add
 * methods and found by name.
 */
package com.example.testpic;

import java.util.ArrayList;
import java.util.Iterator;

public class Page {
	
	public int index;
	private ArrayList<Picture> pictures = new ArrayList<Picture>();
	private ArrayList<Picture> textPictures = new ArrayList<Picture>();
	
	public String styleContent;
	public String bodyContent;
	public String pageContent;
	
	public ArrayList<Picture> getPictures(){
		return pictures;
	}
	public ArrayList<Picture> getTextPictures() {
		return textPictures;
	}
	/**
	 * Linear search that returns the first text picture with that name, or null if none matches.
	 */
	public Picture getTextPictureByName(String name){
		Picture pic = null;
		Iterator<Picture> it  = textPictures.iterator();
		while(it.hasNext()){
			Picture p = it.next();
			if(p.name.equals(name)){
				pic = p;
				break;
			}
		}
		return pic;
	}
	public Picture getImagePictureByName(String name){
		Picture pic = null;
		Iterator<Picture> it  = pictures.iterator();
		while(it.hasNext()){
			Picture p = it.next();
			if(p.name.equals(name)){
				pic = p;
				break;
			}
		}
		return pic;
	}

	public Picture addTextPicture(String name, int w, int h) {
		Picture pic = new Picture();
		pic.isText = true;
		// The page index is copied when the picture is added, so changing index later leaves
		// earlier pictures unchanged.
		pic.pageIndex = index;
		pic.origName = name;
		pic.name = name;
		pic.width = w;
		pic.height = h;
		textPictures.add(pic);
		
		return pic;
	}

	/**
	 * Unlike addTextPicture, leaves isText false and adds to the image list.
	 */
	public Picture addPicture(String name, int w, int h) {
		Picture pic = new Picture();
		pic.name = name;
		pic.pageIndex = index;
		pic.origName = name;
		pic.width = w;
		pic.height = h;
		pictures.add(pic);

		return pic;
	}

}
