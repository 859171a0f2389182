/*
 * Shows the current template's pages stacked vertically, one JavaScript-enabled WebView per page,
 * each sized to the screen width. The template lives in FeiMiApp.currentTemplate. It is rebuilt
 * only when the intent says isNewCreate or no template exists yet. The name comes first from the
 * gotoTemplate extra, then FeiMiApp.currentTemplateName, then the first downloaded entry of the
 * app's template list. The three buttons lead to picture changing, the template store or
 * ActivityMain, and each one finishes this screen.
 */
package com.example.testpic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmenia.feimi.ActivityMain;
import com.melmenia.feimi.FeiMiApp;
import com.melmenia.feimi.R;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ActivityProduce extends Activity {
	private Bitmap bgbitmap = null;
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_produce);
		FeiMiApp.currentActivity = this;
		ImageView sec_bg = (ImageView)findViewById(R.id.sec_bg);
		bgbitmap = FeiMiApp.getInstance(this).getBgBitmap();
		sec_bg.setImageBitmap(bgbitmap);

		Intent sourceIntent = getIntent();
		boolean isNewCreate = sourceIntent.getBooleanExtra("isNewCreate", false);
		FeiMiApp app = FeiMiApp.getInstance(this);
		// ActivityImageBuckets comes back with isNewCreate false, so returning from picture
		// picking keeps the existing template object.
		if (isNewCreate || app.currentTemplate == null) {
			String name = sourceIntent.getStringExtra("gotoTemplate");
			if (name == null)
				name = FeiMiApp.self.currentTemplateName;
			if (name == null) {
				// 未选模板时用第一个已下载的模板
				for (TemplateListItem item : app.getTemplateList()) {
					if (item.downloaded) {
						name = item.name;
						break;
					}
				}
			}
			// If no list item is downloaded, name is still null here, and that null is both stored
			// and passed to Template.
			FeiMiApp.self.currentTemplateName = name;
			// Both HTML files are read from the APK assets; a read failure gives an empty string
			// for that file.
			app.currentTemplate = new Template(this, name, getFromAssets("index.html"), getFromAssets("editor.html"));
		}
		showPages(app.currentTemplate);
	}

	/**
	 * Reads a whole asset in 1024-byte chunks and decodes it as UTF-8; an IOException is logged
	 * and yields "".
	 */
	private String getFromAssets(String fileName) {
		try {
			InputStream in = getAssets().open(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
			in.close();
			// Decoding runs once over all the bytes, so a multi-byte character split across two
			// chunks stays intact.
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	private void showPages(Template template) {
		LinearLayout pagesLayout = (LinearLayout)findViewById(R.id.producePagesLayout);
		// Clearing first means a second call replaces the pages instead of adding them again.
		pagesLayout.removeAllViews();
		for (Page page : template.getPages()) {
			WebView webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			// Colour 0 is fully transparent, so the background image shows behind the page
			// content.
			webView.setBackgroundColor(0);
			// The base URL is the template's own folder under templatePath, so relative resources
			// in the page resolve to files there.
			webView.loadDataWithBaseURL("file://" + FeiMiApp.templatePath + template.getTemplateName() + "/",
					page.pageContent, "text/html", "utf-8", null);
			int width = getResources().getDisplayMetrics().widthPixels;
			// Height keeps the template's aspect ratio; for example, width 1080 with a 640x960
			// page gives 1080*960/640 = 1620. Multiplying first keeps the integer division from
			// truncating early.
			pagesLayout.addView(webView, new LinearLayout.LayoutParams(width,
					width * template.getPageHeight() / template.getPageWidth()));
		}
	}

	// 换图
	public void changePicsBtClicked(View v) {
		Intent intent = new Intent(this, ActivityImageBuckets.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		// ActivityImageBuckets passes this changeType on unchanged to ActivityChooseImage.
		bundle.putInt("changeType", ActivityChooseImage.MULTI_CHANGE_PICS);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	// 模板商店
	public void templatesBtClicked(View v) {
		Intent intent = new Intent(this, ActivityDownloadTemplates.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	public void backBtClicked(View v) {
		Intent intent = new Intent(this, ActivityMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backBtClicked(null);
		}
		return false;
	}
}
