/*
 * Loads a template's app.xml from the template directory, splits it into per-page records, and
 * tracks which image and text pictures the editor has swapped. The constructor reads the file and
 * keeps two copies of its text. It then calls parseAppConfigXML to fill pages, and takes the
 * contents of the last audio tag as the background music name. Parsing builds each page's HTML by
 * putting that page's style and content into editorTemplatePageStr and resolving its background
 * image. The replace methods later rewrite a name in the page HTML, in both XML copies and in the
 * Picture, and record the picture in a modified list.
 */
package com.example.testpic;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.melmenia.feimi.FeiMiApp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Template {
	/**
	 * Result of parseAppConfigXML: false when app.xml did not parse or no parser could be
	 * configured.
	 */
	private boolean parsedSuccessed = false;

	/**
	 * Stays null when app.xml has no audio element on a single line.
	 */
	private String bgMusicName = null;
	Activity activity;
	private String templateName;
	private String indexPageStrForPreview;

	private ArrayList<Picture> modifiedPics;
	private ArrayList<Picture> modifiedTexts;

	/**
	 * This copy is the one parsed; unlike appXMLContent, it keeps the original background names
	 * when blank images are substituted.
	 */
	private String appXMLContentForEditor;
	private String appXMLContent;

	private ArrayList<Page> pages;
	private String editorTemplatePageStr;
	/**
	 * Set to 640 by 960 only once a document parses; otherwise both stay 0.
	 */
	private int pageWidth;
	private int pageHeight;

	public Template(Activity a, String templateName, String indexPageStr,
			String editorTemplatePageStr) {
		this.activity = a;
		this.templateName = templateName;
		// "." does not match line breaks, and ".*" is greedy, so two audio elements on one line
		// yield one match spanning from the first opening tag to the last closing tag.
		String regEx = "<audio>.*</audio>";
		this.indexPageStrForPreview = indexPageStr;

		pages = new ArrayList<Page>();

		modifiedPics = new ArrayList<Picture>();
		modifiedTexts = new ArrayList<Picture>();

		this.editorTemplatePageStr = editorTemplatePageStr;

		this.appXMLContent = FileUtils.readTxtFile(new File(FeiMiApp.templatePath
				+ "/" + templateName + "/app.xml"));
		appXMLContentForEditor = new String(appXMLContent);

		// Must run after editorTemplatePageStr is assigned, because parsing wraps every page in
		// that string.
		parsedSuccessed = parseAppConfigXML(appXMLContentForEditor);

		Pattern p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);// regEx:正则表达式；  
		Matcher m = p.matcher(appXMLContentForEditor);

		// Each match overwrites bgMusicName, so the last audio element wins.
		while (m.find()) {
			bgMusicName = m.group().replace("<audio>", "").replace("</audio>", "");
		}

	}
	
	/**
	 * Sums picture counts over all parsed pages; 0 when parsing produced no pages.
	 */
	public int getPicsCount() {
		int count = 0;
		
		for (Page page : pages) {
			count += page.getPictures().size();
		}
		
		return count;
	}
	public String getBgMusicName() {
		return bgMusicName;
	}

	public String getEditorTemplatePageStr() {
		return editorTemplatePageStr;
	}

	public int getPageWidth() {
		return pageWidth;
	}

	public int getPageHeight() {
		return pageHeight;
	}

	public String getAppXMLContentForEditor() {
		return appXMLContentForEditor;
	}

	public String getAppXMLContent() {
		return appXMLContent;
	}

	public String getTemplateName() {
		return templateName;
	}

	public String getIndexPageStrForPreview() {
		return indexPageStrForPreview;
	}

	public ArrayList<Page> getPages() {
		return pages;
	}

	public boolean isParsedSuccessed() {
		return parsedSuccessed;
	}

	public ArrayList<Picture> getModifiedPic() {
		return modifiedPics;
	}

	public ArrayList<Picture> getModifiedTxt() {
		return modifiedTexts;
	}

	/**
	 * Returns early if a modified picture already has this name; otherwise looks up the image
	 * picture on page index and appends it.
	 */
	public void addModifiedPic(String picPath,int index) {
		for (int i = 0; i < modifiedPics.size(); i++) {
			Picture pic = modifiedPics.get(i);
			if (pic.name.equals(picPath)) {
				return;
			}
		}
		modifiedPics.add(getImagePictureByName(picPath,index));
	}

	/**
	 * ArrayList.get throws IndexOutOfBoundsException when index is outside the parsed pages.
	 */
	public Picture getTextPictureByName(String picName,int index) {
		Page page = this.getPage(index);
		return page.getTextPictureByName(picName);
	}
	public Picture getImagePictureByName(String picName,int index) {
		Page page = this.getPage(index);
		return page.getImagePictureByName(picName);
	}

	/**
	 * Same de-duplication by name as addModifiedPic, but against the text list and text pictures.
	 */
	public void addModifiedTxt(String textPicPath,int index) {
		for (int i = 0; i < modifiedTexts.size(); i++) {
			Picture pic = modifiedTexts.get(i);
			if (pic.name.equals(textPicPath)) {
				return;
			}
		}
		modifiedTexts.add(getTextPictureByName(textPicPath,index));
	}

	public Page getPage(int pageIndex) {
		return this.pages.get(pageIndex);
	}

	/**
	 * All replacements are plain substring replaces, so every occurrence of oldName changes,
	 * including inside longer names; e.g. "t1.png" → "new.png" also turns "bt1.png" into
	 * "bnew.png".
	 */
	public void replaceTextPicOfPage(int pageIndex, String oldName, String newName) {
		Page page = this.pages.get(pageIndex);
		String pageCont = page.pageContent;
		System.out.println("replace" + pageIndex+ pageCont);
		pageCont = pageCont.replace(oldName, newName);
		page.pageContent = pageCont;
		System.out.println("replace1" + pageCont);
		Picture pic = page.getTextPictureByName(oldName);
		pic.name = newName;

		appXMLContentForEditor = appXMLContentForEditor.replace(oldName, newName);
		appXMLContent = appXMLContent.replace(oldName, newName);

		// Prevents the same Picture object from being recorded twice.
		if (!modifiedTexts.contains(pic))
			modifiedTexts.add(pic);
		
	}

	/**
	 * Image-picture counterpart of replaceTextPicOfPage with the same substring-replace behaviour.
	 */
	public void replacePicOfPage(int pageIndex, String oldName, String newName) {
		Page page = this.pages.get(pageIndex);
		String pageCont = page.pageContent;
		System.out.println("replace" + pageIndex+ pageCont);
		pageCont = pageCont.replace(oldName, newName);
		page.pageContent = pageCont;
		System.out.println("replace1" + pageCont);
		Picture pic = page.getImagePictureByName(oldName);
		pic.name = newName;

		appXMLContentForEditor = appXMLContentForEditor.replace(oldName, newName);
		appXMLContent = appXMLContent.replace(oldName, newName);

		if (!modifiedPics.contains(pic))
			modifiedPics.add(pic);
		
	}

	private Resources getResources() {
		return activity.getResources();
	}

	/**
	 * Joins lines without separators, so line breaks are lost; any exception is printed and yields
	 * an empty string.
	 */
	public String getFromAssets(String fileName) {
		try (InputStreamReader inputReader = new InputStreamReader(getResources()
					.getAssets().open(fileName));
				BufferedReader bufReader = new BufferedReader(inputReader)) {
			String line = "";
			String Result = "";
			while ((line = bufReader.readLine()) != null)
				Result += line;

			return Result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Fills pages from the XML text and returns true when a DOM was obtained; SAX or IO errors
	 * leave dom null and return false after a toast.
	 */
	private boolean parseAppConfigXML(String text) {

		ArrayList<String> needReplaceImgNames = new ArrayList<String>();

		try {
			// Relative path of the generated blank image, used both as the save target and as the
			// substitute name.
			String picNewName = "tempDiy/blank.png";

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document dom = null;
			try {
				ByteArrayInputStream bios = new ByteArrayInputStream(
						text.getBytes("UTF-8"));
				dom = db.parse(bios);
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (dom != null) {
				Element root = dom.getDocumentElement();

				pageWidth = 640;
				pageHeight = 960;

				// Matches page elements at any depth, in document order; i becomes each Page's
				// index.
				NodeList items = root.getElementsByTagName("page");

				for (int i = 0; i < items.getLength(); i++) {
					Page largePage = new Page();
					largePage.index = i;
					this.pages.add(largePage);

					Node node = items.item(i);
					// Each page element is imported into a fresh document so getElementsByTagName
					// searches only that page, not the whole app.xml.
					DocumentBuilderFactory dbf2 = DocumentBuilderFactory.newInstance();
					dbf2.setNamespaceAware(true);
					
					Document doc = dbf2.newDocumentBuilder().newDocument();
					Node copyNode = doc.importNode(node, true);
					doc.appendChild(copyNode);

					NodeList nodes = doc.getElementsByTagName("content");
					// Only the first content element of the page is used.
					String bodyCont = nodes.item(0).getTextContent();
					largePage.bodyContent = bodyCont;

					// add img url
					String regEx = "<img(\\s)+[^>]*?e(\\s)*=(\\s)*[\"|']{1}(\\s)*(i)(\\s)*[\"|']{1}[^>]*?>";
					Pattern pImg = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);// regEx:正则表达式；
					Matcher mImg = pImg.matcher(bodyCont);

					// The greedy ".+" runs to the last jpg/png/jpeg in the tag; for src="a/p.png"
					// the two replaceAll calls leave a/p.png.
					String regs = "src(\\s)*=(\\s)*[\"|']{1}.+\\.(jpg|png|jpeg)";
					Pattern pSrc = Pattern.compile(regs, Pattern.CASE_INSENSITIVE);

					while (mImg.find()) {
						String imgCont = mImg.group();
						Matcher mSrc = pSrc.matcher(imgCont);
						if (mSrc.find()) {
							imgCont = mSrc.group();
							imgCont = imgCont.replaceAll("src(\\s)*=(\\s)*[\"|']{1}",
									"");
							imgCont = imgCont.replaceAll("[\"|']{1}", "");

							largePage.addPicture(imgCont, -1, -1);
						}

					}

					// add text urls
					regEx = "<img(\\s)+[^>]*?e(\\s)*=(\\s)*[\"|']{1}(\\s)*(t)(\\s)*[\"|']{1}[^>]*?>";
					Pattern tImg = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);// regEx:正则表达式；
					Matcher mtImg = tImg.matcher(bodyCont);

					while (mtImg.find()) {
						String imgCont = mtImg.group();
						Matcher mSrc = pSrc.matcher(imgCont);
						if (mSrc.find()) {
							imgCont = mSrc.group();
							imgCont = imgCont.replaceAll("src(\\s)*=(\\s)*[\"|']{1}",
									"");
							imgCont = imgCont.replaceAll("[\"|']{1}", "");

							Picture pic = largePage.addTextPicture(imgCont, -1, -1);
							
							// The editor settings sidecar is the picture path plus ".txt", e.g.
							// text/t1.png.txt inside the template directory.
							String editorInfoTxtPath = imgCont+".txt";
							File fileTxt = new File (FeiMiApp.templatePath+"/"+this.templateName+"/"+editorInfoTxtPath);
							if (fileTxt.exists()) {
								String str = FileUtils.readTxtFile(fileTxt);
								
								try {
									JSONObject obj = new JSONObject(str);
									
									// make sure all required editor fields are present
									obj.getString("text");
									obj.getString("color");
									obj.getString("font");
									obj.getInt("align");
									obj.getInt("v");
									obj.getInt("size");
									obj.getInt("width");
									obj.getInt("height");
									
									pic.obj = obj;
									
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(FeiMiApp.self, "解析模板编辑内容txt出错:"+editorInfoTxtPath, Toast.LENGTH_LONG).show();
								}
							} else {
								// A missing sidecar only warns; parsing of the page continues.
								Log.w("PARSEXML","Lose editor text:"+editorInfoTxtPath);
								Toast.makeText(FeiMiApp.self, "模板编辑内容txt丢失:"+editorInfoTxtPath, Toast.LENGTH_LONG).show();
							}
						}

					}

					// Re-imported into another fresh document so the style lookup is again limited
					// to this page.
					doc = dbf2.newDocumentBuilder().newDocument();
					copyNode = doc.importNode(node, true);
					doc.appendChild(copyNode);

					nodes = doc.getElementsByTagName("style");
					String styleCont = nodes.item(0).getTextContent();
					largePage.styleContent = styleCont;

					// page content
					String pageContent = new String(editorTemplatePageStr);
					pageContent = pageContent.replace(
							"<!-- replacethiswithstylecode -->", styleCont);
					pageContent = pageContent.replace(
							"<!-- replacethiswithcontentcode -->", bodyCont);

					doc = dbf2.newDocumentBuilder().newDocument();
					copyNode = doc.importNode(node, true);
					doc.appendChild(copyNode);

					nodes = doc.getElementsByTagName("bg");

					// The bg text is a path relative to the template directory.
					String ls = nodes.item(0).getTextContent();
					// bg

					String picPath = FeiMiApp.templatePath + templateName + "/" + ls;
					File file = new File(picPath);

					// When the background file is missing, a blank PNG is written to
					// tempDiy/blank.png, every "album.jpg" in the page points to it, and the old
					// name is queued for replacement.
					if (!file.exists()) {
						FileUtils.savePic(FeiMiApp.self.getBlankBitmap(), FeiMiApp.templatePath
								+ templateName + "/" + picNewName, Bitmap.CompressFormat.PNG);
						pageContent = pageContent.replace("album.jpg", picNewName);

						needReplaceImgNames.add(ls);
					} else
						pageContent = pageContent.replace("album.jpg", ls);

					largePage.pageContent = pageContent;

				}

				// Only appXMLContent receives these substitutions, after all pages are parsed.
				for (String oldName : needReplaceImgNames) {
					appXMLContent = appXMLContent
							.replace(oldName, picNewName);
				}

				// Returned even when text sidecars were missing or invalid.
				return true;
			} else
				Toast.makeText(FeiMiApp.self, "解析模板内容app.xml出错", Toast.LENGTH_LONG).show();
			// Reached only when the document could not be parsed.
			return false;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			Toast.makeText(FeiMiApp.self, "解析模板内容app.xml出错", Toast.LENGTH_LONG).show();
			return false;
		}

	}

}
