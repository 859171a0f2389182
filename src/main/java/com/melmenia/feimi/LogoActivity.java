/*
 * Runs the app's splash screen, which prepares local files, checks for an update and then opens
 * the next screen. onCreate notes a "felm" link launch, sets up paths and the database, shows
 * network notices and starts UnzipTemplateTask in the background. That task creates directories,
 * unpacks the bundled templates on first run, then posts message 1 to the handler, which starts
 * CheckVersionTask. The version task posts -1 or 2 back to the handler, which either shows an
 * update dialog or calls gotoNextActivity. currentURL is set by the handler and read by the
 * dialog's confirm button.
 */
package com.melmenia.feimi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.testpic.ActivityIntro;
import com.example.testpic.ActivityQuickLogin;
import com.example.testpic.DatabaseHelper;
import com.example.testpic.FileUtils;
import com.example.testpic.HttpRequest;
import com.example.testpic.TemplateListItem;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class LogoActivity extends Activity {
	/**
	 * Assigned in onCreate; gotoNextActivity animates it, so that method needs onCreate to have
	 * run first.
	 */
	private ImageView imageview;
	/**
	 * Set by handler case 2 just before the update dialog is shown, so it holds the download link
	 * when the confirm button reads it.
	 */
	private String currentURL=null;
	/**
	 * True only when the launch intent carries a "felm" scheme URI; gotoNextActivity checks it
	 * before the first-time-user flag.
	 */
	private boolean launchFromBroswer=false;
    /*
     * 查网络版本
     */
    private Handler handler = new Handler() {
        // Created on the main thread as a field of the activity, so background tasks can post to
        // it and the handling runs on the UI thread. Codes: 1 starts the version check, -1 reports
        // failure and moves on, 2 carries a server version to compare.
        public void handleMessage(Message msg) {
        	Toast toast=null;
        	AlertDialog isExit=null;
            switch (msg.what) {
            case 1:
                // The string is passed to CheckVersionTask, which sends it as the request argument
                // of its GET call.
                new CheckVersionTask().execute("a=1");
                break;
            case -1:
                toast = Toast.makeText(LogoActivity.this, "检查更新失败", Toast.LENGTH_SHORT);
                toast.show();
                // A failed check does not block the user; the next screen still opens.
                gotoNextActivity();
                break;
            case 2:
            	String ver = msg.getData().getString("ver");
            	currentURL = msg.getData().getString("url");
            	// split takes a regex, so the dot is escaped; an unescaped "." would match every
            	// character and leave an empty array.
            	String[] downloadversionarr=ver.split("\\.");
            	String version=null;
            	try {
					version=getVersionName();
					System.out.println("version:"+version);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
            	if(version==null){
                    toast = Toast.makeText(LogoActivity.this, "获取本地版本号失败", Toast.LENGTH_SHORT);
                    toast.show();
            		break;
            	}
            	boolean isNeedUpdate=false;
        		String[] currentversionarr=version.split("\\.");
        		// 从高位到低位逐段比较，第一段不同的数字决定是否需要更新
        		for(int i=0;i<currentversionarr.length && i<downloadversionarr.length;i++){
        			// Example: local 1.2.5 against server 1.3.0 gives equal 1s, then 3 > 2, so an
        			// update is offered. Local 1.10 against server 1.9 stops at 9 < 10 with no
        			// update. When the shorter list matches fully, as 1.2 against 1.2.1, the loop
        			// ends with no update.
        			int currentnumber=Integer.parseInt(currentversionarr[i]);
        			int downloadnumber=Integer.parseInt(downloadversionarr[i]);
        			if(downloadnumber>currentnumber){
        				isNeedUpdate=true;
        				break;
        			}
        			if(downloadnumber<currentnumber){
        				break;
        			}
        		}
        		if(!isNeedUpdate){
        			gotoNextActivity();
        			break;
        		}
                // Uses FeiMiApp.currentActivity, which onCreate sets to this activity. setButton
                // fills the positive slot and setButton2 the negative slot, so both route to
                // listener2.
                isExit = new AlertDialog.Builder(FeiMiApp.currentActivity).create();
                isExit.setTitle("系统更新");
                isExit.setMessage("检查到有新版本(" + ver + ")，点击确定下载");
                isExit.setButton("确定", listener2);
                isExit.setButton2("取消", listener2);
                isExit.show();
                break;
            }
            super.handleMessage(msg);
        }
    };
    
    
    /**
     * On cancel it moves to the next screen. On confirm it opens currentURL and stays on the
     * splash, because it does not call gotoNextActivity.
     */
    DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
            	gotoNextActivity();
                break;
            case DialogInterface.BUTTON_POSITIVE:
            	Intent it =new Intent(Intent.ACTION_VIEW,Uri.parse(currentURL));   
            	it.setClassName("com.android.browser",   
            			"com.android.browser.BrowserActivity");   
            	try {
            		startActivity(it);
            	} catch (ActivityNotFoundException e) {
            		// If the named browser activity is absent, the component is cleared so any app
            		// that handles ACTION_VIEW for the URL can open it.
            		startActivity(it.setComponent(null));
            	}
                break;
            default:
                break;
            }
        }
    };
	/**
	 * Reads versionName from this package's own PackageInfo; the handler catches any exception and
	 * treats it as a missing version.
	 */
	private String getVersionName() throws Exception{
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是你当前类的包名
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
		return packInfo.versionName;
	}
	DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			default:
				break;
			}
		}
	};
	/**
	 * Used by the network notice dialogs; the click does nothing else, so pressing OK only closes
	 * the dialog.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {

			default:
				break;
			}
		}
	};
	
	@SuppressLint("NewApi")
	private class CheckVersionTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... arg0) {
			// The response text is expected to be a JSON object; anything else fails in the parse
			// below.
			String sr = HttpRequest.sendGet("http://feimi.example//api/version.php", arg0[0]);
			
			System.out.println("srsr=:"+sr);
			JSONObject obj = null;
			try {
				obj = new JSONObject(sr);
			} catch (JSONException e) {
				e.printStackTrace();
				Message message = handler.obtainMessage();
				message.what = -1;
				message.sendToTarget();
				return null;
			}
			try {

				// A missing "version", "url" or "msg" key throws JSONException, which the catch
				// below turns into code -1, the same as a non-1 result.
				if (obj.getString("result").equalsIgnoreCase("1")) { // 返回值为1表示成功
					String ver = obj.getString("version");
					String url = obj.getString("url");
					String msg = obj.getString("msg");
					Message message = handler.obtainMessage();
					message.what = 2;
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					bundle.putString("msg", msg);
					bundle.putString("ver", ver);
					message.setData(bundle);
					message.sendToTarget();
				} else {
					Message message = handler.obtainMessage();
					message.what = -1;
					message.sendToTarget();
				}
				Log.i("UPLOADPROFILE", "UPLOADPROFILE:" + obj.optString("msg"));

			} catch (JSONException e) {
				e.printStackTrace();
				Message message = handler.obtainMessage();
				message.what = -1;
				message.sendToTarget();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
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
	
	private void gotoNextActivity(){
		// Fades the logo from 10% to full opacity over 1.5 s. The screen switch is posted
		// separately after 1 s, so it does not wait for the fade to end.
		AlphaAnimation aa = new AlphaAnimation(.1f, 1.0f);
		// 设置动画持续特效
		aa.setDuration(1500);
		// 添加动画特效
		imageview.setAnimation(aa);

		// 调用动画结束事件函数
		aa.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
			}
		});
		// 1秒后启动新的Activity
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Order of choice: a browser link opens quick login, then a first-time user sees
				// the intro, and otherwise the main screen opens. Each branch calls finish so the
				// splash leaves the back stack.
				if(launchFromBroswer){
					Intent intent = new Intent();
					intent.setClass(LogoActivity.this, ActivityQuickLogin.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					LogoActivity.this.startActivity(intent);
					LogoActivity.this.finish();
				}
				else if(FeiMiApp.isFirstTimeUser){
					Intent intent = new Intent();
					intent.setClass(LogoActivity.this, ActivityIntro.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					LogoActivity.this.startActivity(intent);
					LogoActivity.this.finish();
				}
				else {
					Intent intent = new Intent();
					intent.setClass(LogoActivity.this, ActivityMain.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					LogoActivity.this.startActivity(intent);
					LogoActivity.this.finish();
				}
			}
		}, 1000);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call below so the analytics agent can track each visible
		// session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置全屏
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.setContentView(R.layout.activity_logo);
		
		// Only launches with a data URI are checked; a plain launcher start leaves
		// launchFromBroswer false.
		Uri uri=getIntent().getData();
	    if(uri!=null){
	    	String scheme=uri.getScheme();
	    	if(scheme.equalsIgnoreCase("felm")){
				launchFromBroswer=true;
				FeiMiApp.currentWantGotoPage=1;
	    	}
	    }
		// Paths must be set here, before UnzipTemplateTask reads appPath and the template paths.
		FeiMiApp.getInstance(this).initWorkPaths(this);
		DatabaseHelper database = new DatabaseHelper(LogoActivity.this);
		FeiMiApp.getInstance(this).database = database;
		FeiMiApp.currentActivity = this;
		imageview = (ImageView) this.findViewById(R.id.logoimage);
		imageview.setImageResource(R.drawable.logo);
		// These notices do not stop startup; UnzipTemplateTask runs whether or not a network is
		// present.
		if (FeiMiApp.isConnect(LogoActivity.this) == false) {
			AlertDialog isExit = new AlertDialog.Builder(LogoActivity.this).create();
			isExit.setTitle("请连接网络");
			isExit.setMessage("请连接网络体验FEIMI");
			isExit.setButton("确定", listener);
			isExit.show(); // 显示对话框
		} else if (FeiMiApp.isWifi(LogoActivity.this) == false) {
			AlertDialog isExit = new AlertDialog.Builder(LogoActivity.this).create();
			isExit.setTitle("使用Wifi连接可获得更好体验");
			isExit.setMessage("使用Wifi连接可获得更好体验");
			isExit.setButton("确定", listener);
			isExit.show(); // 显示对话框
		}
		new UnzipTemplateTask().execute("");

	}
	private class UnzipTemplateTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... arg0) {
			// Deleting these folders makes the templates root missing, so the first-run unpack
			// below runs again.
			if( FeiMiApp.IS_DEBUG_MODE){ //仅用于有全局删除模板更新时启用
				FileUtils.deleteDirectory(FeiMiApp.appPath);
				FileUtils.deleteDirectory(Environment.getExternalStorageDirectory().getAbsolutePath()+"/feimiapp/");
				FileUtils.deleteDirectory(Environment.getExternalStorageDirectory().getAbsolutePath()+"/feimi_publish/");
				
			}


	        File f = new File(FeiMiApp.appPath);
	        if (!f.exists()) {
	            f.mkdirs();
	        }
	        File f3 = new File(FeiMiApp.albumPreviewCachePath);
	        if (!f3.exists()) {
	            f3.mkdirs();
	        }
			boolean isNewCreate=false;
	        // A missing templates root marks a first run; the flags set here are read later by
	        // gotoNextActivity to choose the intro screen.
	        File f2 = new File(FeiMiApp.templatesRootPath);
	        if (!f2.exists()) {
	            f2.mkdirs();
	            isNewCreate=true;
	            FeiMiApp.isFirstTimeUser=true;
	            FeiMiApp.isFirstTimeFirstPageUserSaw=true;
		        	
//################拷贝模板包################
				try {
					try (InputStream in =getAssets().open("feimi_templates.zip");
							OutputStream out = new FileOutputStream(FeiMiApp.appPath+"feimi_templates.zip")) {
						byte buffer[] = new byte[1024];
						for (;;) {
							// read returns -1 at end of stream; writing only index bytes handles a
							// last chunk shorter than 1024. try-with-resources closes both
							// streams.
							int index = in.read(buffer);
							if (index == -1)
								break;
							out.write(buffer, 0, index);
						}
						out.flush();
					}
						
			        File feimi_templates_zip_file=new File(FeiMiApp.appPath+"feimi_templates.zip");
					// The zip is copied out of assets to a real file first, unpacked into appPath,
					// then deleted.
					FileUtils.upZipFile(feimi_templates_zip_file, FeiMiApp.appPath);
					feimi_templates_zip_file.delete();
						
				} catch (Exception e) {
					Log.e("tag", "拷贝模板包失败", e);
					// On any failure the templates root is removed, so a later launch finds it
					// missing and tries the unpack again.
					FileUtils.deleteDirectory(FeiMiApp.templatesRootPath);
				}

//################END拷贝模板包################
	        }
	        
			// Runs on every launch, not only after a fresh unpack.
			FeiMiApp.getInstance(LogoActivity.this).createData();
			if(isNewCreate){
				// 将支持js代码库文件拷贝至各个模板目录中
				ArrayList<TemplateListItem> list=FeiMiApp.getInstance(LogoActivity.this).getTemplateList();
				for(TemplateListItem item:list){
					// Templates whose folder is absent are skipped; each existing one gets its own
					// copies of the two script files.
					File f10 = new File(FeiMiApp.templatePath+item.name);
					if(f10.exists()){
	//####################有效模板文件开始拷贝#################
						FileUtils.copyFile(FeiMiApp.templatesRootPath+"script/jquery.mini.js", FeiMiApp.templatePath+item.name+"/jquery.mini.js");
						FileUtils.copyFile(FeiMiApp.templatesRootPath+"editor.js", FeiMiApp.templatePath+item.name+"/editor.js");
					}
				}
			}
			Message message = new Message();
			message.what = 1;
			// Posting code 1 starts the version check on the UI thread, only after the file work
			// above has finished.
			handler.sendMessage(message);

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
}
