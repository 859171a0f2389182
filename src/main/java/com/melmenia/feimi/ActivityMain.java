/*
 * The home screen. Its three buttons go through gotoPage, which asks the Account singleton whether
 * the user is logged in. If not, it stores the wanted page in the static
 * FeiMiApp.currentWantGotoPage and opens ActivityQuickLogin. The screen sets the shared background
 * and reports itself to MobclickAgent.
 */
package com.melmenia.feimi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.example.testpic.Account;
import com.example.testpic.ActivityPhotoAlbum;
import com.example.testpic.ActivityProduce;
import com.example.testpic.ActivityQuickLogin;
import com.example.testpic.ActivitySetting;
import com.umeng.analytics.MobclickAgent;

/**
 * 首页：我的相册(0)、制作相册(1)、设置(2)。未登录时先去登录，登录后的 jumpPage 按 currentWantGotoPage 跳转。
 */
public class ActivityMain extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ImageView bgImageView = (ImageView) findViewById(R.id.sec_bg);
		Bitmap bgbitmap = FeiMiApp.getInstance(this).getBgBitmap();
		bgImageView.setImageBitmap(bgbitmap);

		// Registers this screen in the static FeiMiApp.currentActivity, which the most recently
		// created screen overwrites.
		FeiMiApp.currentActivity = this;
	}

	public void myAlbumBtClicked(View v) {
		gotoPage(0, ActivityPhotoAlbum.class);
	}

	public void makeAlbumBtClicked(View v) {
		gotoPage(1, ActivityProduce.class);
	}

	public void settingBtClicked(View v) {
		gotoPage(2, ActivitySetting.class);
	}

	/**
	 * page is 0, 1 or 2 as the buttons pass it. Example: "make album" while logged out stores 1
	 * and opens the login screen. Logged in, it opens ActivityProduce with isNewCreate true, which
	 * makes that screen build a new template.
	 */
	private void gotoPage(int page, Class<?> target) {
		Intent intent = new Intent();
		if (!Account.getInstance().isLogined()) {
			FeiMiApp.currentWantGotoPage = page;
			intent.setClass(this, ActivityQuickLogin.class);
		} else {
			intent.setClass(this, target);
			if (page == 1) {
				intent.putExtra("isNewCreate", true);
			}
		}
		// This screen is not finished, so it stays under the opened screen; those screens come
		// back to it with CLEAR_TOP.
		startActivity(intent);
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
