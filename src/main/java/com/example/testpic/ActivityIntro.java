/*
 * Shows the intro screen over the shared background bitmap. Its start button opens ActivityMain
 * with CLEAR_TOP and finishes this screen. onResume and onPause report the screen to
 * MobclickAgent.
 */
package com.example.testpic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.melmenia.feimi.ActivityMain;
import com.melmenia.feimi.FeiMiApp;
import com.melmenia.feimi.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 首次启动的介绍页，点“开始体验”进入首页。
 */
public class ActivityIntro extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		ImageView bgImageView = (ImageView) findViewById(R.id.sec_bg);
		Bitmap bgbitmap = FeiMiApp.getInstance(this).getBgBitmap();
		bgImageView.setImageBitmap(bgbitmap);

		// currentActivity is one static shared by every screen, and the most recently created
		// screen overwrites it.
		FeiMiApp.currentActivity = this;
	}

	public void startBtClicked(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ActivityMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// Finishing keeps back from ActivityMain from returning to the intro.
		finish();
	}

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
}
