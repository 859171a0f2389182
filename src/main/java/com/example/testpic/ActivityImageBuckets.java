/*
 * Lists the device's image folders in a grid. Each cell shows the folder name, its image count and
 * a 150x150 thumbnail of its first image. On creation it reads the buckets from AlbumHelper.
 * Unless the intent carries isCanceled true, it first empties Bimp.drr, the shared list of picked
 * paths. A tap sends that folder's image list and the incoming changeType to ActivityChooseImage
 * and finishes this screen. Back, by button or key, returns to ActivityProduce with isNewCreate
 * false.
 */
package com.example.testpic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenia.feimi.FeiMiApp;
import com.melmenia.feimi.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.List;

/**
 * The device's image folders; a tap opens ActivityChooseImage with the folder's images.
 */
public class ActivityImageBuckets extends Activity {
	/**
	 * Buckets in the order AlbumHelper returned them; adapter positions index straight into this
	 * list.
	 */
	private List<ImageBucket> dataList;
	/**
	 * Passed unchanged to ActivityChooseImage; stays -1 when the intent has no changeType extra.
	 */
	private int changeType = -1;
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
		setContentView(R.layout.activity_image_buckets);
		FeiMiApp.currentActivity = this;
		ImageView sec_bg = (ImageView)findViewById(R.id.sec_bg);
		bgbitmap = FeiMiApp.getInstance(this).getBgBitmap();
		sec_bg.setImageBitmap(bgbitmap);

		changeType = getIntent().getIntExtra("changeType", -1);
		// 从制作页进来时重新选图; 从选图页返回(isCanceled)时保留已选的图
		if (!getIntent().getBooleanExtra("isCanceled", false)) {
			Bimp.drr.clear();
		}
		AlbumHelper helper = AlbumHelper.getHelper();
		// init has to run before getImagesBucketList, which queries through the ContentResolver
		// stored here.
		helper.init(this);
		dataList = helper.getImagesBucketList();

		GridView gridView = (GridView)findViewById(R.id.bucketsgridview);
		gridView.setAdapter(new BaseAdapter() {
			public int getCount() {
				return dataList.size();
			}
			public Object getItem(int position) {
				return dataList.get(position);
			}
			public long getItemId(int position) {
				return position;
			}
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(ActivityImageBuckets.this, R.layout.item_image_bucket, null);
				}
				ImageBucket bucket = dataList.get(position);
				((TextView)convertView.findViewById(R.id.bucket_name)).setText(bucket.bucketName + "(" + bucket.imageList.size() + ")");
				// AlbumHelper creates a bucket only together with its first image, so index 0
				// exists. An unreadable file is only logged, and the ImageView keeps whatever
				// bitmap it already had.
				try {
					((ImageView)convertView.findViewById(R.id.bucket_image)).setImageBitmap(
							Bimp.revitionImageSize(bucket.imageList.get(0).imagePath, 150, 150));
				} catch (IOException e) {
					e.printStackTrace();
				}
				return convertView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ActivityImageBuckets.this, ActivityChooseImage.class);
				intent.putExtra(ActivityChooseImage.EXTRA_IMAGE_LIST, dataList.get(position).imageList);
				intent.putExtra("changeType", changeType);
				startActivity(intent);
				// Finishing drops this screen from the stack once the chosen folder's grid is
				// open.
				finish();
			}
		});
	}

	public void backBtClicked(View v) {
		Intent intent = new Intent(this, ActivityProduce.class);
		// With CLEAR_TOP, if an ActivityProduce is already in the task, the activities above it
		// are cleared.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		// false makes ActivityProduce keep its current template object instead of building a new
		// one.
		bundle.putBoolean("isNewCreate", false);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backBtClicked(null);
		}
		// Back is sent to backBtClicked, and super.onKeyDown is not called for any key.
		return false;
	}
}
