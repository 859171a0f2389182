/*
 * Login choice screen. Account login opens ActivityLoginNew on top of this screen. WeChat login
 * sends a SendAuth request through an IWXAPI that onCreate created and registered under
 * FeiMiApp.weixin_App_ID. Back returns to ActivityMain with CLEAR_TOP and finishes this screen.
 */
package com.example.testpic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.melmenia.feimi.ActivityMain;
import com.melmenia.feimi.FeiMiApp;
import com.melmenia.feimi.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

public class ActivityQuickLogin extends Activity
{
	/**
	 * Created in onCreate; wxLoginClicked depends on it having been set.
	 */
	private IWXAPI api;

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_login);

		ImageView bgImageView=(ImageView)findViewById(R.id.sec_bg);
		Bitmap bgbitmap=FeiMiApp.getInstance(this).getBgBitmap();
		bgImageView.setImageBitmap(bgbitmap);

		// The final true asks the SDK to check the app's signature.
		api=WXAPIFactory.createWXAPI(this, FeiMiApp.weixin_App_ID, true);
		// The app has to be registered with the SDK before sendReq is called.
		api.registerApp(FeiMiApp.weixin_App_ID);

		FeiMiApp.currentActivity=this;
	}

	public void accountLoginClicked(View v)
	{
		Intent intent=new Intent();
		intent.setClass(this, ActivityLoginNew.class);
		// No finish here, so back from ActivityLoginNew returns to this screen.
		startActivity(intent);
	}

	public void wxLoginClicked(View v)
	{
		// The request cannot go out without the WeChat client installed, so the user only gets a
		// short toast asking to install it.
		if(!api.isWXAppInstalled())
		{
			Toast.makeText(this, "请安装微信客户端", Toast.LENGTH_SHORT).show();
			return;
		}
		SendAuth.Req req=new SendAuth.Req();
		// snsapi_userinfo asks for permission to read the user's profile information.
		req.scope="snsapi_userinfo";
		// The SDK echoes state back in the authorization response, so the handler can match the
		// reply to this request.
		req.state="feimi_login";
		api.sendReq(req);
	}

	public void backBtClicked(View v)
	{
		Intent intent=new Intent();
		intent.setClass(this, ActivityMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			backBtClicked(null);
		}
		return false;
	}
}
