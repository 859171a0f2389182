/*
 * Public-field data holder describing one template entry in a list.
 */
package com.example.testpic;

public class TemplateListItem {
	public String title;
	public String version;
	public String previewURL;
	public String img;
	public boolean downloaded;
	public String url;
	public String name;
}
