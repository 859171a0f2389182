/*
 * Fetches the downloadable template list from a server on the first visit, registers each entry
 * with the app-wide FeiMiApp.self, and shows the entries in a list through DownloadGridAdapter.
 * The same response carries a script version and archive URL; when that version is newer than the
 * stored one, a second task downloads and unzips the archive. Both background tasks post numbered
 * Messages to the main-thread handler, which shows toasts, starts the script download once the
 * list has loaded, and renders the list. Previews open in a full-screen popup holding a WebView;
 * the isPreviewing flag ensures only one is open at a time.
 */
package com.example.testpic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melmenia.feimi.FeiMiApp;
import com.melmenia.feimi.R;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ActivityDownloadTemplates extends Activity {
	private RelativeLayout filter_pop_layout;
	private PopupWindow popupWindow;
	private ListView gallarygridview;
	/**
	 * Set by showPreview and cleared by closePreviewClicked; it makes the back key close an open
	 * preview instead of leaving the screen.
	 */
	private boolean isPreviewing = false;
	private DownloadGridAdapter adapter;
	private RelativeLayout albumpreviewroot;
	private WebView previewWebView = null;
	/**
	 * Set by the list task when the server's script version is higher than the stored one; read by
	 * the handler's case 3 to decide whether to start DownloadTemplateScriptTask.
	 */
	private boolean isNeedUpdateScript = false;
	/**
	 * Filled in from the list response on the background thread and read later on the main thread
	 * by the handler (case 3 uses the URL, case 10 saves the version).
	 */
	private String scriptdownloadurl = null;
	private String scriptversion =  null;
	 @Override
		public void onResume(){
			super.onResume();
			// Reports the page to the Umeng analytics agent; it must be paired with
			// MobclickAgent.onPause below for the session to be timed.
			MobclickAgent.onResume(this);
		}
		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}
	public void gotoMakePage(String gotoTemplate){
		Intent intent = new Intent();
        intent.setClass(this, ActivityProduce.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isNewCreate", true);
		// The chosen template is passed twice: stored on the application object and put in the
		// extras as "gotoTemplate".
		FeiMiApp.self.currentTemplateName = gotoTemplate;
		bundle.putString("gotoTemplate", gotoTemplate);
		intent.putExtras(bundle);
        // With FLAG_ACTIVITY_CLEAR_TOP an existing ActivityProduce instance is brought forward and
        // activities above it are closed, and finish() then removes this screen as well.
        startActivity(intent);
        finish();
	}
	
	@Override
	 public void onDestroy() {
	        super.onDestroy();
	        // Dismissing the popup here keeps its window from outliving the activity.
	        if(popupWindow!=null){
	        	popupWindow.dismiss();
	        }
	        if(previewWebView!=null){
	        	previewWebView.clearHistory();
		    	previewWebView.destroyDrawingCache();
		    	previewWebView.clearFormData();
		    	previewWebView.clearCache(true);
		    	// Loading an empty page before destroy() makes the WebView stop showing the
		    	// previous template before it is released.
		    	previewWebView.loadDataWithBaseURL("file://"+FeiMiApp.templatesRootPath, "", "text/html", "utf-8",null);
		    	previewWebView.reload();
		    	previewWebView.refreshDrawableState();
		    	previewWebView.clearView();
		    	previewWebView.destroyDrawingCache();
		    	previewWebView.removeAllViews();
			    previewWebView.destroy();
			    previewWebView = null;
	        }
		    previewWebView = null;
	      
	    }
	 
	 /**
	  * Also called from onKeyDown with a null view, so the parameter is never used. isPreviewing
	  * is reset even when no WebView exists, and the popup is only dismissed when one does.
	  */
	 public void closePreviewClicked(View v) { 
		if(previewWebView!=null) {
			// The WebView is detached from its parent before destroy() is called on it.
			albumpreviewroot.removeView(previewWebView);
	    	previewWebView.clearHistory();
	    	previewWebView.destroyDrawingCache();
	    	previewWebView.clearFormData();
	    	previewWebView.clearCache(true);
	    	previewWebView.loadDataWithBaseURL("file://"+FeiMiApp.templatesRootPath, "", "text/html", "utf-8",null);
	    	previewWebView.reload();
	    	previewWebView.refreshDrawableState();
	    	previewWebView.clearView();
	    	previewWebView.destroyDrawingCache();
	    	previewWebView.removeAllViews();
	        previewWebView.destroy();
	        previewWebView = null;
			popupWindow.dismiss();
		}
		isPreviewing = false;
	}
	public void onStop() {
		super.onStop();
		if(previewWebView!=null) {
		   previewWebView.clearView();
		}
	}
	
    public void showPreview(String url) {
    	System.out.println("showPreview:"+url);
    	// A null URL shows a toast and does not open the popup, so isPreviewing stays false.
    	if (url==null) {
    		Toast.makeText(this, "缺少预览地址", Toast.LENGTH_LONG).show();
    		return;
    	}
    	if (isPreviewing) {
    		return;
    	}
    	isPreviewing = true;
		// This layout serves only as the anchor view that showAtLocation needs to position the
		// popup.
		filter_pop_layout = (RelativeLayout) findViewById(R.id.download_pop_layout);
		// Any WebView left over from an earlier preview is destroyed before a new popup and
		// WebView are created.
		if (previewWebView!=null) {
			previewWebView.destroyDrawingCache();
			previewWebView.removeAllViews();
			previewWebView.destroy();
			previewWebView = null;
		}
		View contentView = LayoutInflater.from(this).inflate(R.layout.album_preview_layout, null);
		// The popup is created non-focusable, so key presses still reach this activity's
		// onKeyDown, which is how the back key closes the preview.
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		// A transparent (zero-colour) background lets the inflated layout define everything that
		// is visible.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setContentView(contentView);
        final RelativeLayout webloadprogress = (RelativeLayout) contentView.findViewById(R.id.webloadprogress);
        albumpreviewroot = (RelativeLayout) contentView.findViewById(R.id.albumpreviewroot);
    	previewWebView = (WebView) contentView.findViewById(R.id.albumpreviewWebView);
    	previewWebView.setBackgroundColor(0);
    	previewWebView.setInitialScale(100);
    	previewWebView.getSettings().setJavaScriptEnabled(true);
    	previewWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	previewWebView.setWebViewClient(new WebViewClient(){
         	@Override
         	public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Loading every link in the same view keeps navigation inside the preview
					// instead of handing it to an external browser.
					view.loadUrl(url);
					return true;
				}
         	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		super.onPageStarted(view, url, favicon);
        		webloadprogress.setVisibility(View.VISIBLE);
        	}
         	@Override
         	public void onPageFinished(WebView view, String url) {
         		super.onPageFinished(view, url);
         		webloadprogress.setVisibility(View.INVISIBLE);
         	}
         });
		popupWindow.showAtLocation(filter_pop_layout, Gravity.CENTER, 0, 0);
		previewWebView.loadUrl(url);
		System.out.println("albumurl4:"+url);
    	
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		// Registers this screen as the app's current activity on the shared FeiMiApp field.
		FeiMiApp.currentActivity = this;
		ImageView bgImageView = (ImageView) findViewById(R.id.sec_bg);
		Bitmap bgbitmap = FeiMiApp.getInstance(this).getBgBitmap();
		bgImageView.setImageBitmap(bgbitmap);
		gallarygridview = (ListView) findViewById(R.id.downloadListview);
		// The server is queried only until one fetch has succeeded, with the account id in the
		// query string; after that the list is rendered at once from the entries already
		// registered with FeiMiApp.self.
		if (!Account.getInstance().didGetTemplateListFromServer) {
			new DownloadTemplateListTask().execute(new String[] { "isfree=no&type=get&id=" + Account.getInstance().getId() });
		} else {
			renderList();
		}
	}
	
	private void renderList() {
		// The adapter receives the same handler that the background tasks post to.
		adapter = new DownloadGridAdapter(this,handler);
		gallarygridview.setAdapter(adapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下的如果是BACK
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isPreviewing) {
		    	closePreviewClicked(null);
			}
			else {
				Intent intent = new Intent();
		        intent.setClass(this, ActivityProduce.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isNewCreate", false);
				intent.putExtras(bundle);
		        startActivity(intent);
		        finish();
			}
		}
		// Returns false for every key, so the framework's default handling still runs after this
		// method.
		return false;
	}
	
	public void backBtClicked(View v) {
		Intent intent = new Intent();
        intent.setClass(this, ActivityProduce.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isNewCreate", false);
		intent.putExtras(bundle);
        startActivity(intent);
        finish();
	}
	
	private class DownloadTemplateListTask extends AsyncTask<String, Void, Void> {
		private ProgressDialog progressBar;
		@Override
		protected Void doInBackground(String... arg0) {
				// The query string comes from onCreate, e.g. "isfree=no&type=get&id=" followed by
				// the account id.
				String sr = HttpRequest.sendGet("http://templates.example//api/templet.php", arg0[0]);
				try {
					JSONObject obj = new JSONObject(sr);
					try {
						if (obj.getString("result").equalsIgnoreCase("1")) {
							 // Items are stored under keys "0" to count-1 rather than in an array;
							 // each one is registered with the fixed version "1.0.0" and a false
							 // flag.
							 int count = new Integer(obj.getString("count"));
							 for(int i=0;i<count;i++) {
								 JSONObject o = obj.getJSONObject(""+i);
								 String templatename = o.getString("templetname");
								 String previewURL = o.getString("view");
								 String title = o.getString("title");
								 String url = o.getString("url");
								 String img = o.getString("img");
								 FeiMiApp.self.addTemplateListItem(templatename,title,url,img,"1.0.0",false,previewURL);
							 }
							 String script = obj.getString("script");
							 // The "script" field is a JSON string nested inside the response, so
							 // it is parsed a second time to read "ver" and "url".
							 JSONObject jsobj = new JSONObject(script);
							 scriptversion = jsobj.getString("ver");
							 scriptdownloadurl= jsobj.getString("url");
							 String currentVersion = FeiMiApp.self.getScriptVersion();
							 String[] downloadversionarr = scriptversion.split("\\.");
							 String[] currentversionarr = currentVersion.split("\\.");
							 System.out.println("currentVersion:"+currentVersion+" scriptversion:"+scriptversion+" l:"+downloadversionarr.length+"-"+currentversionarr.length);
							 // Dotted versions are compared part by part, stopping at the first
							 // part that differs. Example: stored "1.2.3" vs server "1.3.0" gives
							 // 1 = 1, then 3 > 2, so an update is flagged. With "2.0" vs "1.9", 1
							 // < 2 breaks at once with no flag. With "1.2" vs "1.2.5", only the
							 // first two parts are compared and no update is flagged.
							 for(int i=0;i<currentversionarr.length && i<downloadversionarr.length;i++) {
								  int currentnumber = Integer.parseInt(currentversionarr[i]);
								 int downloadnumber = Integer.parseInt(downloadversionarr[i]);
								 System.out.println("currentVersionnum:"+currentnumber+" scriptversionnum:"+downloadnumber+"");
								 if(downloadnumber>currentnumber){
									 ActivityDownloadTemplates.this.isNeedUpdateScript = true;
									 System.out.println("currentVersion:isNeedUpdateScript=true");
								 }
								 if(downloadnumber!=currentnumber){
									 break;
								 }
							 }
						     // The flag is set before message 3 is posted, so later visits to this
						     // screen skip the server request.
						     Account.getInstance().didGetTemplateListFromServer = true;
						     Message message = handler.obtainMessage();
						     message.what = 3;
						     message.sendToTarget();
						}
						else {
							 Message message = handler.obtainMessage();
						     message.what = -1;
						     message.sendToTarget();
						}
						
						Log.i("UPLOADPROFILE", "UPLOADPROFILE:" + obj.getString("msg"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					} catch (JSONException e) {
						e.printStackTrace();
						Message message = handler.obtainMessage();
						message.what = -1;
						message.sendToTarget();
					}
				progressBar.dismiss();
			return null;
		}
		@Override
		protected void onPreExecute() {
			// Modal and not cancellable, so the user cannot interact with the screen while the
			// list request is running.
			progressBar = new ProgressDialog(ActivityDownloadTemplates.this);
			progressBar.setMessage("列表更新中，请稍后...");
			progressBar.setIndeterminate(true);
			progressBar.setCanceledOnTouchOutside(false);
			progressBar.setCancelable(false);
			progressBar.show();
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
		}
		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
		}
	}
	
	@SuppressLint("NewApi")
	private class DownloadTemplateScriptTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... arg0) {
			String scriptUrl = arg0[0];
			Message message1 = new Message();
			// Message 6 is posted before any network work, so the "starting update" toast appears
			// first.
			message1.what = 6;
			message1.arg1 = 0;
			message1.obj = scriptUrl;
			ActivityDownloadTemplates.this.handler.sendMessage(message1);
			// The archive is written under the templates root, which is also where it is unpacked.
			String zipFilePath = FeiMiApp.templatesRootPath+"script.zip";
			try {
				URL url = new URL(scriptUrl);
				// 返回一个URLConnection对象，它表示到URL所引用的远程对象的连接
				HttpURLConnection http = null;
				if (url.getProtocol().toLowerCase().equals("https")) {
					HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
					http = https;
				} else {
					http = (HttpURLConnection) url.openConnection();
				}
				http.connect();
				// Only status 200 downloads anything. Progress is posted as message 9 with a
				// percentage in arg1, e.g. 1024 of 2048 bytes gives 50; when the server sends no
				// length, the content length is -1 and arg1 stays 0.
				if (http.getResponseCode() == 200) {
					// 获得文件的长度
					int lenghtOfFile = http.getContentLength();
					// 得到输入流
					try (InputStream input = new BufferedInputStream(url.openStream());
							OutputStream output = new FileOutputStream(zipFilePath)) {
						byte data[] = new byte[1024];
						long total = 0;
						int count;
						while ((count = input.read(data)) != -1) {
							total += count;
							Message message = new Message();
							message.what = 9;
							message.arg1 = lenghtOfFile > 0 ? (int) (total * 100 / lenghtOfFile) : 0;
							message.obj = scriptUrl;
							ActivityDownloadTemplates.this.handler.sendMessage(message);
							output.write(data, 0, count);
						}
					}
					File zipFile = new File(zipFilePath);
					try {
						// Extracts into the templates root, overwriting any script files that are
						// already there.
						FileUtils.upZipFile(zipFile, FeiMiApp.templatesRootPath);
						Message message = new Message();
						message.what = 10;
						message.arg1 = 0;
						message.obj = scriptUrl;
						ActivityDownloadTemplates.this.handler.sendMessage(message);
					} catch (ZipException e) {
						e.printStackTrace();
						Message message = new Message();
						message.what = 14;
						message.arg1 = 0;
						message.obj = scriptUrl;
						ActivityDownloadTemplates.this.handler.sendMessage(message);
					} catch (IOException e) {
						e.printStackTrace();
						Message message = new Message();
						message.what = 13;
						message.arg1 = 0;
						message.obj = scriptUrl;
						ActivityDownloadTemplates.this.handler.sendMessage(message);
					}
					// The downloaded archive is deleted whether extraction succeeded or failed.
					zipFile.delete();
				} else if (http.getResponseCode() == 401) {
					Message message = new Message();
					message.what = 13;
					message.arg1 = 0;
					message.obj = scriptUrl;
					ActivityDownloadTemplates.this.handler.sendMessage(message);
				} else {
					Message message = new Message();
					message.what = 13;
					message.arg1 = 0;
					message.obj = scriptUrl;
					ActivityDownloadTemplates.this.handler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message message = new Message();
				message.what = 13;
				message.arg1 = 0;
				message.obj = scriptUrl;
				ActivityDownloadTemplates.this.handler.sendMessage(message);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
		}
	}


	// 3: 列表已加载, -1: 列表更新出错, 6: 开始下载脚本, 10: 脚本更新完成, 13: 脚本更新出错, 14: 脚本解压出错
	Handler handler = new Handler() {
		// Runs on the main thread; this is the only place where task results reach the UI.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				Toast.makeText(ActivityDownloadTemplates.this, "更新模板脚本完成", Toast.LENGTH_LONG).show();
				// The new version is saved only after a successful unzip, so a failed download or
				// extraction leaves the stored version unchanged.
				FeiMiApp.self.setScriptVersion(scriptversion);
				break;
			case 13:
				Toast.makeText(ActivityDownloadTemplates.this, "更新模板脚本出错", Toast.LENGTH_LONG).show();
				break;
			case 14:
				Toast.makeText(ActivityDownloadTemplates.this, "解压模板脚本出错，模板文件可能损坏", Toast.LENGTH_LONG).show();
				break;
			case 3:
				if (isNeedUpdateScript) {
					System.out.println("new DownloadTemplateScriptTask");
					// The script download is started from here, after the list result has arrived,
					// because only then are isNeedUpdateScript and scriptdownloadurl filled in.
					new DownloadTemplateScriptTask().execute(new String[] {scriptdownloadurl});
				}
				renderList();
				break;
			case -1:
				Toast.makeText(ActivityDownloadTemplates.this, "更新模板列表出错", Toast.LENGTH_LONG).show();
				// The list is still rendered after an error, using whatever entries FeiMiApp.self
				// already holds.
				renderList();
				break;
			case 6:
				Toast.makeText(ActivityDownloadTemplates.this, "开始更新模板脚本", Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		};
	};

}
