/*
 * Settings screen with a profile entry and logout. Logout clears the session through
 * Account.logout, then takes the same path as back to ActivityMain with CLEAR_TOP. onResume and
 * onPause report the screen to MobclickAgent.
 */
package com.example.testpic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.melmenia.feimi.ActivityMain;
import com.melmenia.feimi.FeiMiApp;
import com.melmenia.feimi.R;
import com.umeng.analytics.MobclickAgent;

public class ActivitySetting extends Activity
{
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
		setContentView(R.layout.activity_setting);

		ImageView bgImageView=(ImageView)findViewById(R.id.sec_bg);
		Bitmap bgbitmap=FeiMiApp.getInstance(this).getBgBitmap();
		bgImageView.setImageBitmap(bgbitmap);

		FeiMiApp.currentActivity=this;
	}

	public void profileBtClicked(View v)
	{
		Intent intent=new Intent();
		intent.setClass(this, ActivityProfile.class);
		// Not finishing keeps this screen in the task, so ActivityProfile's CLEAR_TOP return finds
		// it.
		startActivity(intent);
	}

	public void logoutBtClicked(View v)
	{
		// Logout runs before navigation, so ActivityMain's later isLogined check sends the user to
		// the login screen.
		Account.getInstance().logout(this);
		backBtClicked(v);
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
			// Back goes to backBtClicked, and super.onKeyDown is never called.
			backBtClicked(null);
		}
		return false;
	}
}
