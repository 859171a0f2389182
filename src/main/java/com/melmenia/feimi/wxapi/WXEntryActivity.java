/*
 * Handles the WeChat SDK callbacks for both login authorization and message sharing, while a
 * non-cancelable progress dialog covers the screen. Share results show a toast and return to the
 * photo album. A login result code is passed to a background LoginTask, which exchanges it for the
 * WeChat profile, then logs in or registers the user. LoginTask posts success or failure to the
 * main-thread handler. On success the handler opens the page chosen by
 * FeiMiApp.currentWantGotoPage; on failure it opens quick login.
 */
package com.melmenia.feimi.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.testpic.Account;
import com.example.testpic.ActivityPhotoAlbum;
import com.example.testpic.ActivityProduce;
import com.example.testpic.ActivityProfile;
import com.example.testpic.ActivityQuickLogin;
import com.example.testpic.DatabaseHelper;
import com.example.testpic.HttpRequest;
import com.melmenia.feimi.FeiMiApp;
import com.melmenia.feimi.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	// IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api;
    
    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking; this must stay paired with the MobclickAgent.onPause call in
        // onPause.
        MobclickAgent.onResume(this);
    }
     
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    /**
     * Shown in onCreate and dismissed only in onDestroy, so it stays up for the whole login until
     * the activity finishes.
     */
    private Dialog dialog = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        ImageView bg_imageView = (ImageView)findViewById(R.id.sec_bg);
        Bitmap bgbitmap = FeiMiApp.getInstance(WXEntryActivity.this).getBgBitmap();
		bg_imageView.setImageBitmap(bgbitmap);
        // The api must exist before handleIntent, which parses the WeChat result carried by the
        // launching intent and routes it to onReq or onResp on this activity.
        api = WXAPIFactory.createWXAPI(this, FeiMiApp.weixin_App_ID, false);
        api.handleIntent(getIntent(), this);
        
        // Publishes this activity through a static field shared across the app.
        FeiMiApp.currentActivity = this;
        
        LinearLayout winView = (LinearLayout)getLayoutInflater().inflate(R.layout.login_progress_dialog, null);
        
		dialog= new Dialog(this,R.style.myDialogTheme);
		dialog.setContentView(winView);
		dialog.setCanceledOnTouchOutside(false);
		// Blocking both touch-outside and back cancellation keeps the user from interacting while
		// LoginTask is still running.
		dialog.setCancelable(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) 
			{
			}
		});
		dialog.show();
    }
    
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	if (null != dialog)
    	{
    		dialog.dismiss();
    		dialog = null;
    	};
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent makes later getIntent calls return the new intent, and the same api instance
		// then dispatches its result.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests that WeChat starts are only logged; none of them leads to navigation.
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
			System.out.println("onResp:default0");

			break;
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			System.out.println("onResp:default1");
			break;
			
		default:
			System.out.println("onResp:default3");
			break;
		}
	}

    /**
     * Maps FeiMiApp.currentWantGotoPage to a destination: 0 opens the photo album, 1 opens Produce
     * and 2 opens Profile. Any other value starts nothing and leaves this activity open. CLEAR_TOP
     * pops any activities above an existing instance of the target.
     */
    public void jumpPage()
    {
    	if (FeiMiApp.currentWantGotoPage == 0)
    	{
	    	Intent intent = new Intent();
			intent.setClass(this, ActivityPhotoAlbum.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
    	}
    	else if (FeiMiApp.currentWantGotoPage == 2)
    	{
             
             Intent intent = new Intent(); 
             intent.setClass(this, ActivityProfile.class);
             intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
             startActivity(intent);
             finish(); 
    	}
    	else if (FeiMiApp.currentWantGotoPage == 1)
    	{
    		Intent intent = new Intent(); 
            intent.setClass(this, ActivityProduce.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish(); 
    	}
    }
    
 // 登录结果处理
 	Handler handler = new Handler() 
 	{ 
 		@Override
 		public void handleMessage(Message msg) 
 		{ 
 			switch (msg.what) 
 			{ 
 				case 1:
 				{
 					Toast.makeText(WXEntryActivity.this, "登录成功", Toast.LENGTH_LONG).show();
 					jumpPage();
 					break;
 				}
 				case -1:
 				{
 					String tip = msg.getData().getString("tip");
                 	Toast.makeText(WXEntryActivity.this, tip, Toast.LENGTH_LONG).show();
                 	
 					Intent intent = new Intent();
 					intent.setClass(WXEntryActivity.this, ActivityQuickLogin.class);
 			        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			        startActivity(intent);
 					finish();
                 	break;
                 }
 			} 
 			super.handleMessage(msg); 
 		} 
 			
 	};

 	private void handleLoginFailed(String tip)
 	{
 	  	// Safe to call from the background task, because the message is delivered to the handler
 	  	// above.
 	  	Message message = handler.obtainMessage();
  		message.what = -1;
  		Bundle b = new Bundle();
		b.putString("tip", tip);
		message.setData(b);
		message.sendToTarget();
 	}
 	
 	/**
 	 * Makes two GET calls. The first exchanges the code for access_token and openid, and the
 	 * second fetches the profile with them. Any exception is swallowed. The result is null if the
 	 * failure happens before the profile's openid is read; if it happens later, a non-null openId
 	 * is returned while Account is only partly filled.
 	 */
 	public String updateUserInfo(String code)
 	{
 		String openId = null;
 		try 
 		{ 
 			String url = "https://api.weixin.qq.com/sns/oauth2/access_token";
	        String pars = "appid="+FeiMiApp.weixin_App_ID+"&secret="
	            	  +FeiMiApp.weixin_App_Secret+"&code="+code+"&grant_type=authorization_code"; 
	        String accessTokenStr = HttpRequest.sendGet(url, pars);
	        JSONObject jsonObject = new JSONObject(accessTokenStr);
	        String accessToken = jsonObject.getString("access_token"); 
            
            url = "https://api.weixin.qq.com/sns/userinfo";
            pars = "access_token="+accessToken+"&openid="+jsonObject.getString("openid");
            
            String result = HttpRequest.sendGet(url, pars);
            
            JSONObject userInfoObj = new JSONObject(result);
            
         // 1.从json对象中取出相应字符 
            openId = userInfoObj.getString("openid"); 
	        // Characters in the listed surrogate-pair and symbol ranges are removed. All
	        // whitespace is then stripped and the result URL-encoded, so "Ann Lee" is stored as
	        // "AnnLee", already encoded for the later query string.
	        String pat = "[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27ff]";
		    Pattern pp = Pattern.compile(pat, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
		    Matcher mm = pp.matcher(userInfoObj.getString("nickname"));
		    String nickName_noEmoji = mm.replaceAll("").trim();//去除昵称中的emoji表情
		    nickName_noEmoji = nickName_noEmoji.replaceAll("\\s+","");//去除内容中的所有空格 
		    nickName_noEmoji = URLEncoder.encode(nickName_noEmoji, "utf-8");
		    Account.getInstance().setNickName(nickName_noEmoji);
		    Account.getInstance().setLoginType(Account.LOGIN_TYPE_WX);
		    // The profile's sex field is parsed as an int; a non-numeric value throws into the
		    // catch below.
		    Account.getInstance().setGender(Integer.parseInt(userInfoObj.getString("sex")));
		    // The openid is stored through setDistinct; the registration upload later sends that
		    // value as the "city" parameter.
		    Account.getInstance().setDistinct(openId);

            String avtar_urlStr = userInfoObj.getString("headimgurl");
            // Kept unencoded and sent as the "head" parameter during registration.
            Account.getInstance().avatarURLStr = avtar_urlStr;
 		}
        catch (Exception e) 
        { 
        	
        } 
 			
 		return openId;
 	}
	
	@SuppressLint("NewApi")
	private class LoginTask extends AsyncTask<String, Void, Void> 
	{		
		@Override
		protected void onPreExecute() {
				super.onPreExecute();
		}

		/**
		 * Runs off the main thread and reports only through handler messages; it returns null, so
		 * onPostExecute does no work.
		 */
		@Override
		protected Void doInBackground(String... params) 
		{
			boolean logined = false;
			String msg = "登录失败";
			String code = params[0];
			// A null code reports failure and then skips straight to the final return without
			// attempting login.
			if (code == null)
			{
				handleLoginFailed("获取微信code失败");
			}
			else
			{
				String openId = updateUserInfo(code);
				if (openId == null)
				{
					handleLoginFailed("获取微信用户信息失败");
					return null;
				}
				try 
				{
					// A known openId is logged in directly; a new one is registered, its profile
					// uploaded, and then logged in. In both cases the account id is recorded in
					// the local database.
					if (Account.isUserRegistered(WXEntryActivity.this, openId))
					{
						logined = Account.loginUser(WXEntryActivity.this, openId);
						DatabaseHelper dbhelper = FeiMiApp.getInstance(WXEntryActivity.this).getDatabaseHelper();
						dbhelper.addAccountOrUpdateByAccountId(Account.getInstance().getId());
					}
					else
					{
						if (Account.registerUser(WXEntryActivity.this, openId))
						{
							//上传用户资料
							String pars = "type=set&id="+Account.getInstance().getId()+"&username="+Account.getInstance().getNickName()+"&sex="+
				            	     Account.getInstance().getGender()+"&city="+ Account.getInstance().getDistinct()+"&head="+Account.getInstance().avatarURLStr;
				            
							String url = "http://api-host.example//api/userinfo.php";
							// The response is ignored, so a failed upload does not stop the login
							// that follows.
							HttpRequest.sendGet(url, pars);
							
							logined = Account.loginUser(WXEntryActivity.this, openId);
							DatabaseHelper dbhelper = FeiMiApp.getInstance(WXEntryActivity.this).getDatabaseHelper();
							dbhelper.addAccountOrUpdateByAccountId(Account.getInstance().getId());
						}
						else
						{
							// This message is reported only because logined is still false when
							// the check below runs.
							msg = "注册用户失败";
						}
					}
				}
			    catch (IllegalStateException e) 
			    { 
			    	e.printStackTrace(); 
			    } 
			    catch (JSONException e) 
			    {
					e.printStackTrace();
				} 
			    catch (IOException e) 
			    {
					e.printStackTrace();
				} 
				if (logined)
				{
					Message message = handler.obtainMessage();
					message.what = 1;
			  		Bundle b = new Bundle();
					b.putString("tip", "登录成功");
					message.setData(b);
					message.sendToTarget();
				}
				else
				{
					handleLoginFailed(msg);
				}
			}
			return null;
		}
			
		@Override
		   protected void onPostExecute(Void result) {  
			
				    super.onPostExecute(result);  
				}
		 @Override
			   protected void onCancelled(Void result) 
		 	{  
				    super.onCancelled(result);  
				}
	}
	

	@Override
	public void onResp(BaseResp resp) {
		
		// Share and login results are told apart by whether resp is a SendMessageToWX.Resp. Every
		// share outcome shows a toast and returns to the album; login outcomes either start
		// LoginTask or report failure.
		switch (resp.errCode)
		{
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
		{
			if (resp instanceof SendMessageToWX.Resp) 
			{
				Toast.makeText(this, "分享拒绝", Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				intent.setClass(this, ActivityPhotoAlbum.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
                finish();
                return;
			}
			else
			{
				handleLoginFailed("登录失败");
				return;
			}
		}
		case BaseResp.ErrCode.ERR_OK:
		{
			if (resp instanceof SendMessageToWX.Resp) 
			{
				Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				intent.setClass(this, ActivityPhotoAlbum.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
                finish();
                return;
			}
			else
			{
				// Any non-share response that reaches here is treated as a SendAuth.Resp, and its
				// code is handed to the background login.
				String code = ((SendAuth.Resp) resp).code;
				new LoginTask().execute(code);
				return;
			}
		}
		// User cancellation and every unlisted error code share this branch; only the share toast
		// text tells cancel apart from failure.
		case BaseResp.ErrCode.ERR_USER_CANCEL:
		default:
		{
			
			if (resp instanceof SendMessageToWX.Resp) 
			{
				Toast.makeText(this, resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "分享取消" : "分享失败", Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				intent.setClass(this, ActivityPhotoAlbum.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
                finish();
                return;
			}
			else
			{
				handleLoginFailed("登录失败");
				return;
			}
		}
		}
	}
}
