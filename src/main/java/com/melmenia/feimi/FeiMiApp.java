/*
 * An Application subclass that holds process-wide state. Statics cover the work paths, the current
 * activity and the navigation flags. Instance fields cover the database helper, the current
 * template and the template list, which is mirrored into DatabaseHelper. Two bitmaps are built
 * lazily and shared by every screen. Connectivity checks read the active network from
 * ConnectivityManager.
 */
package com.melmenia.feimi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.example.testpic.DatabaseHelper;
import com.example.testpic.Template;
import com.example.testpic.TemplateListItem;

import java.util.ArrayList;

public class FeiMiApp extends Application {
	/**
	 * Set in onCreate; getInstance fills it from the application context if it is read earlier.
	 */
	public static FeiMiApp self;

	// 工作目录
	public static String appPath;
	/**
	 * All of these paths stay null until initWorkPaths runs; that method does not use its context
	 * argument.
	 */
	public static String templatesRootPath;
	/**
	 * Same folder as templatesRootPath; ActivityProduce adds the template name to it.
	 */
	public static String templatePath;
	public static String albumPreviewCachePath;
	public static String cacheDir;

	/**
	 * -1 means no page is waiting; ActivityMain stores 0, 1 or 2 here before sending the user to
	 * log in.
	 */
	public static int currentWantGotoPage = -1;
	public static Activity currentActivity;
	public static boolean isFirstTimeUser = false;
	public static boolean isFirstTimeFirstPageUserSaw = false;
	public static final boolean IS_DEBUG_MODE = false;

	// 微信开放平台的应用设置(占位值，发布时换成申请到的)
	public static String weixin_App_ID = "wx0000000000000000";
	public static String weixin_App_Secret = "00000000000000000000000000000000";

	public DatabaseHelper database;
	/**
	 * Replaced by ActivityProduce whenever it builds a new template.
	 */
	public Template currentTemplate;
	public String currentTemplateName;
	public Uri currentFilePathForAlbumThumb;

	/**
	 * Replaced by createData; addTemplateListItem adds to it.
	 */
	private ArrayList<TemplateListItem> templateList = new ArrayList<TemplateListItem>();
	private Bitmap bgBitmap;
	private Bitmap blankBitmap;

	@Override
	public void onCreate() {
		super.onCreate();
		self = this;
	}

	/**
	 * The cast assumes the application class in the manifest is FeiMiApp; any other class throws
	 * ClassCastException.
	 */
	public static FeiMiApp getInstance(Context context) {
		if (self == null) {
			self = (FeiMiApp) context.getApplicationContext();
		}
		return self;
	}

	public void initWorkPaths(Context context) {
		// Each path ends in "/", so file names can be added directly.
		appPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/feimi/";
		templatesRootPath = appPath + "feimi_templates/";
		templatePath = templatesRootPath;
		albumPreviewCachePath = appPath + "albumcache/";
		cacheDir = appPath + "cache/";
	}

	public DatabaseHelper getDatabaseHelper() {
		if (database == null) {
			database = new DatabaseHelper(this);
		}
		return database;
	}

	// 写入内置模板，读取模板列表，恢复上次登录
	public void createData() {
		// Built-in templates are written to the database before the list is read, so the list
		// includes them; the login attempt comes last.
		DatabaseHelper dbhelper = getDatabaseHelper();
		dbhelper.initTemplatesIntoDB();
		templateList = dbhelper.getTemplateItems();
		dbhelper.loginIfCanLogin(this);
	}

	public ArrayList<TemplateListItem> getTemplateList() {
		return templateList;
	}

	public void addTemplateListItem(String name, String title, String url, String img,
			String version, boolean downloaded, String previewURL) {
		// A name already in the list makes this a silent no-op; neither the list nor the database
		// changes.
		for (TemplateListItem item : templateList) {
			if (item.name.equals(name)) {
				return;
			}
		}
		TemplateListItem item = new TemplateListItem();
		item.name = name;
		item.title = title;
		item.url = url;
		item.img = img;
		item.version = version;
		item.downloaded = downloaded;
		item.previewURL = previewURL;
		templateList.add(item);
		// Only new names are written to the database.
		getDatabaseHelper().persistTemplate(item);
	}

	public String getScriptVersion() {
		return getDatabaseHelper().getScriptVersion();
	}

	public void setScriptVersion(String v) {
		getDatabaseHelper().updateScriptVersion(v);
	}

	public Bitmap getBgBitmap() {
		if (bgBitmap == null) {
			// Decoded once and then shared by every screen's background.
			bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sec_bg);
		}
		return bgBitmap;
	}

	// 缺少背景图时模板用的空白图
	public Bitmap getBlankBitmap() {
		if (blankBitmap == null) {
			// 640x960 at 4 bytes per pixel is 2,457,600 bytes, allocated once and kept for reuse.
			blankBitmap = Bitmap.createBitmap(640, 960, Bitmap.Config.ARGB_8888);
		}
		return blankBitmap;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Gives null when the service or an active network is missing; the callers below treat
		// null as not connected.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnect(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Counts only a connected Wi-Fi network.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean is3G(Context context) {
		NetworkInfo info = activeNetwork(context);
		// TYPE_MOBILE covers any connected mobile data network, whatever its generation.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
