/*
 * Shows the account's albums in a list, downloading them from a server on the first visit and
 * otherwise rendering the albums Account already holds. DownloadAlbumsTask parses the server reply
 * into Album objects off the main thread and reports back through the shared handler, where code 3
 * renders the list and -1 shows the empty-state container. The handler is also given to the list
 * adapter, and its other codes open a preview (1), open a share dialog (2) or report a delete
 * result (-2, -3). A preview is a full-screen PopupWindow holding a WebView, guarded by
 * isPreviewing so that only one exists at a time. Sharing scales the album bitmap and sends a
 * webpage message through the WeChat SDK to a chat or to the timeline.
 */
package com.example.testpic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melmenia.feimi.ActivityMain;
import com.melmenia.feimi.FeiMiApp;
import com.melmenia.feimi.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class ActivityPhotoAlbum extends Activity implements View.OnClickListener{
	
	private GallaryGridAdapter adapter;
	private ListView gallarygridview;
	private ProgressDialog loadingBar;
	private IWXAPI wxApi;
	private PopupWindow popupWindow;

	// Shared by every instance; inPurgeable, set in the static block, lets older platform releases
	// drop decoded pixel data under memory pressure.
	private static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();

	static {
		sBitmapOptions.inPurgeable = true;
	}

	// Holds the open share dialog so its button listeners can dismiss it.
	private Dialog winDialog;
	
	// onResume and onPause are paired so the analytics library can time each visit to this screen.
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		// The WebView exists only after a preview has been opened, so it may still be null here.
		if(previewWebView != null){
			previewWebView.clearView();
		}
	}
	// The popup is dismissed so its window does not outlive the activity. The WebView is given a
	// blank page before destroy() is called.
	public void onDestroy(){
		super.onDestroy();
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		if (previewWebView != null) {
			previewWebView.clearHistory();
			previewWebView.destroyDrawingCache();
			previewWebView.clearFormData();
			previewWebView.clearCache(true);
			previewWebView.loadDataWithBaseURL("file://"+
					FeiMiApp.templatesRootPath, "",  
			        "text/html", "utf-8", null);  
			    previewWebView.reload();
			previewWebView.refreshDrawableState() ;
			previewWebView.clearView();
			previewWebView.destroyDrawingCache();
			previewWebView.removeAllViews();
			previewWebView.destroy();
			previewWebView = null;
		}
		previewWebView=null;
	}
	
	// Opens the production screen with isNewCreate set to true, then finishes this screen so back
	// does not return to it.
	public void startmakephoto(View v){
		Intent intent = new Intent(ActivityPhotoAlbum.this,ActivityProduce.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isNewCreate", true);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	
	
	// The start-making container is shown only when Account has no albums. For example, 0 albums
	// gives VISIBLE and 3 albums gives INVISIBLE. A new adapter is built on each call, so the list
	// reflects Account at that moment.
	private void renderAlbumList() {
		RelativeLayout startmakephotocontainer = (RelativeLayout) findViewById(R.id.startmakephotocontainer);
		ArrayList<Album> albumList = Account.getInstance().getAlbums();
		if (albumList.size() > 0) {
			startmakephotocontainer.setVisibility(View.INVISIBLE);
		} else {
			startmakephotocontainer.setVisibility(View.VISIBLE);
		}
		adapter = new GallaryGridAdapter(this,handler);
		gallarygridview.setAdapter(adapter);
	}

	// Only usertemplateid selects the album that Account removes. The adapter is then told to
	// redraw.
	private void deleteLocalAlbum(String usertemplateid, String url,
			String albumName) {
		Account.getInstance().deleteAlbum(this, usertemplateid);
		adapter.notifyDataSetChanged();
	}

	// Order matters: filter_pop_layout must be found before any preview, because the popup is
	// anchored on it. wxApi must be registered before a share is sent. The album fetch starts
	// last.
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_album);
		
		ImageView bgImageView = (ImageView) findViewById(R.id.sec_bg);
		Bitmap bgbitmap = FeiMiApp.getInstance(this).getBgBitmap();
		bgImageView.setImageBitmap(bgbitmap);
		
		filter_pop_layout = (RelativeLayout) findViewById(R.id.album_pop_layout);
		
		FeiMiApp.currentActivity = this;
		// On API levels above 9, all thread-policy checks are lifted, so network or disk work on
		// the main thread does not throw.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		((RelativeLayout) findViewById(R.id.startmakephotocontainer))
				.setVisibility(View.INVISIBLE);
		wxApi = WXAPIFactory.createWXAPI(this, FeiMiApp.weixin_App_ID, true);
		wxApi.registerApp(FeiMiApp.weixin_App_ID);
		gallarygridview = (ListView) findViewById(R.id.myalbumgridview);
		// Albums come from the server only until didGetAlbumFromServer is set. After that, the
		// copy held by Account is rendered. The query looks like "type=get&id=<account id>".
		if (!Account.getInstance().didGetAlbumFromServer) {
			new DownloadAlbumsTask()
					.execute(new String[] { "type=get" + "&id="
							+ Account.getInstance().getId() });
		} else {
			renderAlbumList();
		}
	}
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	// The dialog is created once and reused. It cannot be cancelled, so only hideLoadingBar or a
	// handler case closes it.
	public void showLoadingBar() {
		if (loadingBar != null) {
			loadingBar.show();
		} else {
			loadingBar = new ProgressDialog(this);
			loadingBar.setMessage("加载中，请稍后...");
			loadingBar.setIndeterminate(true);
			loadingBar.setCancelable(false);
			loadingBar.setCanceledOnTouchOutside(false);
			loadingBar.show();
		}
	}
	public void hideLoadingBar() {
		if (loadingBar != null) {
			loadingBar.dismiss();
		}
	}
    // Created on the main thread, so each case runs there and can touch views even when the
    // message comes from the background task.
    Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// On a cellular connection the user must confirm before the preview loads. Cancel only
			// closes the dialog.
			case 1: {
				final String albumName = msg.getData().getString("albumName");
				final String burl = msg.getData().getString("burl");
				if (FeiMiApp.is3G(ActivityPhotoAlbum.this)) {
				AlertDialog isExit = new AlertDialog.Builder(
						ActivityPhotoAlbum.this).create();
				isExit.setTitle("友情提醒");
				isExit.setMessage("您当前实用的是蜂窝网络，下载会产生流量费用，是否继续？");
				isExit.setButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						preview(albumName,burl);
					}
				});
				isExit.setButton2("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				isExit.show();
				} else {
					preview(albumName,burl);
				}
			}
				break;
			// The Album comes in msg.obj. Its albumBitmap must be non-null, because share scales
			// it.
			case 2:
				final Album album = (Album) msg.obj;
				final String albumName = msg.getData().getString("albumName");
				final String url = msg.getData().getString("url");
				final String title = msg.getData().getString("title");
				final String templatename = msg.getData().getString("templatename");
				share(albumName, url, templatename, title,album.albumBitmap);
				break;
			// Sent when the fetch fails or the reply is not JSON. It shows the empty-state
			// container.
			case -1:
				if (loadingBar != null) {
					loadingBar.dismiss();
				}
				((RelativeLayout) findViewById(R.id.startmakephotocontainer))
						.setVisibility(View.VISIBLE);
				break;
			// After a delete, the empty-state container appears only if no albums remain.
			case -2:
				final String currentDelTemplateId = msg.getData().getString("currentDelTemplateId");
				final String url1 = msg.getData().getString("url");
				final String albumName1 = msg.getData().getString("albumName");
				deleteLocalAlbum(currentDelTemplateId, url1, albumName1);
				Toast sharetoast = Toast.makeText(ActivityPhotoAlbum.this, "删除相册成功",
						Toast.LENGTH_SHORT);
				sharetoast.show();
				if (loadingBar != null) {
					loadingBar.dismiss();
				}
				ArrayList<Album> albumList = Account.getInstance().getAlbums();
				if (albumList.size() > 0) {
				} else {
					((RelativeLayout) findViewById(R.id.startmakephotocontainer))
					.setVisibility(View.VISIBLE);
				}
				
				break;
			case -3:
				Toast deletesharetoast = Toast.makeText(ActivityPhotoAlbum.this, "删除相册失败",
						Toast.LENGTH_SHORT);
				deletesharetoast.show();
				if (loadingBar != null) {
					loadingBar.dismiss();
				}
				break;
			// Sent after a successful fetch has filled and sorted Account's albums.
			case 3:
				if (loadingBar != null) {
					loadingBar.dismiss();
				}
				renderAlbumList();
				break;
			}
			super.handleMessage(msg);
		}
	};

	// Fetches the album list once. The progress dialog is shown in onPreExecute, and the result
	// goes back to the UI only through handler messages.
	private class DownloadAlbumsTask extends
		AsyncTask<String, Void, Void> {
		private ProgressDialog progressBar;
	
		/**
		 * arg0[0] is the query string. The reply must carry "result", "count" and one object per
		 * album, keyed "0" up to count-1.
		 */
		protected Void doInBackground(String... arg0) {
			String srUrl = "http://albums.example//api/usertemplet.php";
			String sr = HttpRequest.sendGet(srUrl, arg0[0]);
			System.out.println("srsr=:" +sr );
			try {
				JSONObject obj = new JSONObject(sr);
				try {
					if (obj.getString("result").equalsIgnoreCase("1")) {
						int count = new Integer(obj.getString("count"));
						// Keys are read from highest to lowest. For example, count 3 reads "2",
						// "1", "0". sortAlbums sets the final order afterwards.
						for (int i = count - 1; i >= 0; i--) {
							JSONObject o = obj.getJSONObject(i + "");
							Album album = new Album();
							album.usertempletid = o.getString("usertempletid");
							album.templatename = o.getString("templetname");
							album.createtime = o.getString("createtime");
							// If createtime does not parse, createDate keeps its default value and
							// the album is still added.
							SimpleDateFormat format1 = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							try {
								album.createDate = format1.parse(album.createtime);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							album.title = o.getString("title");
							album.url = o.getString("url");
							album.burl = o.getString("burl");
							album.img = o.getString("img");
							Account.getInstance().addNewCreateAlbum(
									ActivityPhotoAlbum.this, album);
						}
						// Set only on success, so a failed fetch is tried again on the next
						// onCreate.
						Account.getInstance().didGetAlbumFromServer = true;
						Account.getInstance().sortAlbums();
						Message message = handler.obtainMessage();
						message.what = 3;
						message.sendToTarget();
					} else {
						Message message = handler.obtainMessage();
						message.what = -1;
						message.sendToTarget();
					}
					// The handler message has already been sent by this point, so a missing "msg"
					// key only prints a stack trace.
					Log.i("UPLOADPROFILE", "UPLOADPROFILE:"
							+ obj.getString("msg"));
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
		return null;}
	
		/**
		 * Runs on the main thread before doInBackground. The dialog blocks touches until the
		 * background work dismisses it.
		 */
		protected void onPreExecute() {
			progressBar = new ProgressDialog(ActivityPhotoAlbum.this);
			progressBar.setMessage("相册更新中，请稍后...");
			progressBar.setIndeterminate(true);
			progressBar.setCanceledOnTouchOutside(false);
			progressBar.setCancelable(false);
			progressBar.show();
			super.onPreExecute();
	}
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}
	protected void onCancelled(Void result) {
		super.onCancelled(result);
	}
	}
	
	// flag 0 sends to a single chat, and any other value sends to the timeline. The call stops
	// with a toast when WeChat is missing or its supported API is below the timeline level.
	private void wechatShare(int flag,String url,String templatename,String title,String des,Bitmap bitmap) {
		if (!wxApi.isWXAppInstalled()) {
			Toast.makeText(this, "请安装微信客户端", Toast.LENGTH_SHORT).show();
			return;
		}
		if (wxApi.getWXAppSupportAPI() < com.tencent.mm.opensdk.constants.Build.TIMELINE_SUPPORTED_SDK_INT) {
			Toast.makeText(this, "你安装的微信版本不支持当前API", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = des;
		if(bitmap != null){
			msg.setThumbImage(bitmap);
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// A millisecond timestamp gives each request its own transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}
	// Back closes an open preview first. Otherwise it returns to ActivityMain with CLEAR_TOP and
	// isCanceled set to true. The method returns false for every key.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isPreviewing){
				closePreviewClicked(null);
			}else{
				Intent intent = new Intent();
				intent.setClass(this, ActivityMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isCanceled", true);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				if (adapter != null) {
					adapter.recycleBitmaps();
				}
			}
		} 
		return false;
	}
	// Same return as the back key, but without the isCanceled extra.
	public void backBtClicked(View v){
		Intent intent = new Intent();
		intent.setClass(this, ActivityMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		if (adapter != null) {
			adapter.recycleBitmaps();
		}
	}
	
	// Anchor view for the preview popup, found in onCreate.
	private RelativeLayout filter_pop_layout;
	
	// Parent of the WebView inside the popup, kept so closePreviewClicked can detach it.
	private RelativeLayout albumpreviewroot;
	private WebView previewWebView = null;
	// Set by preview and cleared by closePreviewClicked. It blocks a second preview and sends the
	// back key to closing the preview.
	private boolean isPreviewing = false;
	
	// Does nothing while a preview is open. Any earlier WebView is destroyed before a new popup is
	// inflated.
	public void preview(String albumName,String url){
		if(!isPreviewing){
			isPreviewing = true;
			if (previewWebView != null) {
				previewWebView.destroyDrawingCache();
				previewWebView.removeAllViews();
				previewWebView.destroy();
				previewWebView = null;
			}
			LayoutInflater inflater = LayoutInflater.from(this);
			View contentView = inflater.inflate(R.layout.album_preview_layout, null);
	        // Full-screen and not focusable. The transparent ColorDrawable(0) background fills the
	        // popup.
	        popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,false);
	        popupWindow.setFocusable(false);
	        popupWindow.setBackgroundDrawable(new ColorDrawable(0));  
	        popupWindow.setContentView(contentView);
	        final RelativeLayout webloadprogress = (RelativeLayout) contentView.findViewById(R.id.webloadprogress);
	        albumpreviewroot = (RelativeLayout) contentView.findViewById(R.id.albumpreviewroot);
	        previewWebView = (WebView) contentView.findViewById(R.id.albumpreviewWebView);
			previewWebView.setBackgroundColor(0xffffffff);
			previewWebView.setInitialScale(100);
			previewWebView.getSettings().setJavaScriptEnabled(true);
			previewWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			// Links load inside the same WebView, and the progress overlay is shown from page
			// start until page finish.
			previewWebView.setWebViewClient(new WebViewClient() {
		        @Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
			// The popup is shown before loadUrl, so onPageStarted can display the progress overlay
			// inside it.
			popupWindow.showAtLocation(filter_pop_layout, Gravity.CENTER, 0, 0);
			previewWebView.loadUrl(url);
			System.out.println("albumurl3:" +url);
		}
	}
	
	// bitmap must be non-null, because createScaledBitmap needs a source. It is scaled to 200x200
	// before either button is pressed, and both share targets reuse that copy with an empty
	// description.
	public void share(final String albumName,final String url,final String templatename,final String title,Bitmap bitmap){
		LinearLayout winView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.share_dialog_view, null);
		winDialog = new Dialog(this,R.style.myDialogTheme);
		winDialog.setContentView(winView);
		winDialog.show();
		Bitmap newbitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
        Button cancelshare_bt = (Button) winView.findViewById(R.id.cancelshare_bt);  
        cancelshare_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {  
                winDialog.dismiss();  
            }
        });
        Button button = (Button) winView.findViewById(R.id.weixinbt);  
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	wechatShare(0, url, templatename, title, "", newbitmap);
            	winDialog.dismiss();  
            }
        });
        Button lgbutton = (Button) winView.findViewById(R.id.friendbt);  
        lgbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	wechatShare(1, url, templatename, title, "", newbitmap);
            	winDialog.dismiss();  
            }
        });
	}
	
	// A null type gives just the timestamp. Otherwise the timestamp is appended, so "img" gives
	// "img" followed by the milliseconds.
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	// Required by View.OnClickListener. Clicks routed here have no effect.
	@Override
	public void onClick(View arg0) {
	}
	
	// Also called with null from the back key. isPreviewing is reset even when no WebView exists,
	// so preview can run again.
	public void closePreviewClicked(View v){
		if (previewWebView != null) {
			// Detached from its parent before teardown. It is then blanked, destroyed and
			// released, and finally the popup is dismissed.
			albumpreviewroot.removeView(previewWebView);
			previewWebView.clearHistory();
			previewWebView.destroyDrawingCache();
			previewWebView.clearFormData();
			previewWebView.clearCache(true);
			previewWebView.loadDataWithBaseURL("file://"+
					FeiMiApp.templatesRootPath, "",  
			        "text/html", "utf-8", null);  
			    previewWebView.reload();
			previewWebView.refreshDrawableState() ;
			previewWebView.clearView();
			previewWebView.destroyDrawingCache();
			previewWebView.removeAllViews();
			previewWebView.destroy();
			previewWebView = null;
			popupWindow.dismiss();
        }
		isPreviewing = false;
	}
	
	// Removes the WebView databases, then the app cache directory and the webviewCache folder
	// under getCacheDir(), each only if it exists.
	public void clearWebViewCache(){
		try {
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			e.printStackTrace();
		}
		//WebView 缓存文件
		File appCacheDir = new File(FeiMiApp.cacheDir);
		Log.e("CACHE", "appCacheDir path="+appCacheDir.getAbsolutePath());
		File webviewCacheDir = new File(getCacheDir().getAbsolutePath()+"/webviewCache");
		Log.e("CACHE", "webviewCacheDir path="+webviewCacheDir.getAbsolutePath());
		if(webviewCacheDir.exists()){
			deleteFile(webviewCacheDir);
		}
		if(appCacheDir.exists()){
			deleteFile(appCacheDir);
		}
	}

	// Deletes a directory's children first, because File.delete removes only empty directories. A
	// path that does not exist is only logged.
	public void deleteFile(File file){
		Log.i("CACHE", "delete file path="+file.getAbsolutePath());
		if(file.exists()){
			if(file.isFile()){
				file.delete();
			}else if(file.isDirectory()){
				File files[] = file.listFiles();
				for(int i=0;i<files.length;i++){
					this.deleteFile(files[i]);
				}
			}
			file.delete();
		}else{
			Log.e("CACHE", "delete file no exists "+file.getAbsolutePath());
		}
	}

}
