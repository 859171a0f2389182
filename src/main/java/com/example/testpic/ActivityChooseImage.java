/*
 * Lets the user pick exactly as many photos as the current template has picture slots, then crops
 * each one into the template's folder and opens ActivityProduce. The selection lives in the static
 * lists Bimp.drr (paths) and Bimp.bmp (thumbnails), which the grid adapter, the thumbnail strip
 * and the close buttons all read and change. onCreate rebuilds the strip from the existing paths
 * and initView wires up the grid. makingBtClicked runs CutPicturesTask off the UI thread, which
 * posts message 1 to handler once it is done; the handler then clears the shared lists and moves
 * on. The back button and the back key both return to ActivityImageBuckets with isCanceled set to
 * true.
 */
package com.example.testpic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmenia.feimi.FeiMiApp;
import com.melmenia.feimi.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint({ "HandlerLeak", "ShowToast", "NewApi" }) 
public class ActivityChooseImage extends Activity{
	GridView gridView;
	List<ImageItem> dataList;
	ChooseImageGridAdapter adapter;//自定义的适配器
	AlbumHelper helper;
	Button bt;
	private LinearLayout mLinearLayout;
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
	public void onDestroy(){
		super.onDestroy();
	}
	public void backBtClicked(View target){
		Intent intent  = new Intent();
		intent.setClass(ActivityChooseImage.this,
				ActivityImageBuckets.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isCanceled", true);
		intent.putExtras(bundle);
		startActivity(intent); // 跳转
		finish(); // 关闭选图页 返回相册桶选择页
	}
	private int changeType = -1; //0, 全部换图， 1， 换单张图
	public static final String EXTRA_IMAGE_LIST = "imagelist";
	// Static, so it is shared; onCreate resets it to the template's picture count, and it drives
	// the tip text and the check in makingBtClicked.
	public static int image_count = 1;
	private ProgressDialog loadingBar;
	public static int MULTI_CHANGE_PICS = 0;
	public static int SINGLE_CHANGE_PIC = 1;
	private Template currentTemplate;
	public void makingBtClicked(View target)
	{
		// With 5 slots and 3 chosen, the toast asks for 5 and reports 2 still missing.
		if(Bimp.drr.size() < image_count )
		{
			Toast.makeText(ActivityChooseImage.this,"请选择" + 
			image_count+ "张图片,还差" +(image_count - Bimp.drr.size())+ "张", 400).show();
		}
		else
		{
			// The dialog stays up until handler dismisses it after the crop task finishes.
			loadingBar.show();
			// 操作耗时的工作，先开启新线程处理后再开启UI线程处理UI显示
			new CutPicturesTask().execute("");

		}
		
	}
	// picIndex runs across all pages, so pictures taken page by page in order get the chosen paths
	// in order: pages with 2 and 1 pictures use indexes 0, 1 and then 2 of Bimp.drr.
	private class CutPicturesTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			int picIndex = -1;
			ArrayList<Page> pargs = currentTemplate.getPages();
			for (int i = 0; i<pargs.size();i++)
			{
				Page arg = pargs.get(i);
				Picture pic;
				for(Iterator iterator = arg.getPictures().iterator();iterator.hasNext();)
				{
					pic = (Picture)iterator.next();													
					String pictureGuid = "tempDiy/" + System.currentTimeMillis() + ".jpg";
					picIndex++;
					String cutImagePath = Bimp.drr.get(picIndex);
					Uri sourceUri;
					int originalWidth = 0;
					int originalHeight =0;
					BitmapFactory.Options options = new BitmapFactory.Options();
					// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels
					// are loaded; if opening fails both stay 0 and are still passed on.
					options.inJustDecodeBounds = true;
					// Read only the size of the template's original picture
					sourceUri = Uri.parse("file://" + FeiMiApp.templatePath +currentTemplate.getTemplateName()+"/" + pic.name);
					try (InputStream sourceStream = getContentResolver().openInputStream(sourceUri)) {
						BitmapFactory.decodeStream(sourceStream, null, options);
						originalWidth = options.outWidth;
						originalHeight =options.outHeight;
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						sourceUri = Uri.parse("file://" + cutImagePath);
						// Only the first cropped source becomes the album thumbnail, and only when
						// none has been set yet.
						if(FeiMiApp.getInstance(ActivityChooseImage.this).currentFilePathForAlbumThumb == null)
						{
							FeiMiApp.getInstance(ActivityChooseImage.this).currentFilePathForAlbumThumb = sourceUri;
						}
						// Each picture is cropped to its template original's size, saved under a
						// new file name and swapped into the page with replacePicOfPage; any
						// exception skips that picture and leaves its old name in place.
						Bitmap bitmap = Bimp.cutPartImage(ActivityChooseImage.this, sourceUri, originalWidth, originalHeight);
						FileUtils.savePic(bitmap, FeiMiApp.templatePath +currentTemplate.getTemplateName()+"/" + pictureGuid, Bitmap.CompressFormat.JPEG);
						currentTemplate.replacePicOfPage(arg.index, pic.name, pictureGuid);
						bitmap.recycle();
						bitmap = null;
					} catch (Exception e) {
					}
				}
			}
			// The message goes to handler, which was created with the activity on the UI thread,
			// so the navigation after cropping runs there and not on the worker thread.
			Message message = new Message();
			message.what = 1;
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

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Does the same as backBtClicked.
		if(keyCode==KeyEvent.KEYCODE_BACK)	//监听back操作
		{
			Intent intent = new Intent(); 
			intent.setClass(ActivityChooseImage.this, ActivityImageBuckets.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isCanceled", true);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}				
		return false;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Intent sourceIntent = getIntent();
		image_count = 0;
		FeiMiApp.currentActivity = this;
		loadingBar = new ProgressDialog(this);
		loadingBar.setMessage("加载中，请稍后...");
		loadingBar.setIndeterminate(true);
		loadingBar.setCancelable(false);
		loadingBar.setCanceledOnTouchOutside(false);

        loadingBar.dismiss();

		currentTemplate = FeiMiApp.getInstance(this).currentTemplate;
		changeType  = sourceIntent.getIntExtra("changeType",-1);
		// image_count was set to 0 above and only here gets the template's real count.
		image_count = currentTemplate.getPicsCount();
		
		setContentView(R.layout.activity_choose_image);
		
		ImageView sec_bg = (ImageView)findViewById(R.id.sec_bg);
		
		bgbitmap = FeiMiApp.getInstance(this).getBgBitmap();
		sec_bg.setImageBitmap(bgbitmap);

		TextView chooseImageTipTxt = (TextView)findViewById(R.id.chooseImageTipTxt);
		// Shows the number still to pick: 4 needed with 1 already chosen reads "(3)".
		chooseImageTipTxt.setText("选择"+image_count+"张图片(" + (image_count - Bimp.drr.size())+")");
		mLinearLayout = (LinearLayout)findViewById(R.id.chooseimageHorizontalScrollViewLinearLayout);
		HorizontalScrollView horizontalScrollView = (HorizontalScrollView)findViewById(R.id.chooseimageHorizontalScrollView);
		// Both the scroll view and its inner layout are made fully transparent so the background
		// image shows through.
		horizontalScrollView.setBackgroundColor(0);
		horizontalScrollView.getBackground().setAlpha(0);
		mLinearLayout.setBackgroundColor(0);;
		mLinearLayout.getBackground().setAlpha(0);
		
		helper = AlbumHelper.getHelper();//取得AlbumHelper的实例对象
		helper.init(this);//由于AlbumHelper为单例实例，必须初始化
		
		dataList = (List<ImageItem>) getIntent().getSerializableExtra(EXTRA_IMAGE_LIST);//取得传过来的集合数据
		
		initView();
		
		
		// Thumbnails from an earlier visit are recycled and rebuilt from Bimp.drr so the strip and
		// Bimp.bmp match the paths.
		for (Bitmap bm : Bimp.bmp) {
			bm.recycle();
		}
		Bimp.bmp.clear();
		
		// Show thumbnails of the already selected pictures
		for(int i = 0;i<Bimp.drr.size();i++)
		{
			String picPath = Bimp.drr.get(i);
			try {
				Bitmap bm = Bimp.revitionImageSize(picPath,300,300);
				View v = View.inflate(ActivityChooseImage.this, R.layout.item_chooseimage_item, null);
				mLinearLayout.addView(v);
				v.setBackgroundColor(0);
				v.getBackground().setAlpha(0);
				ImageView childImageView = (ImageView)v.findViewById(R.id.chooseimage_tempitem);
				childImageView.setImageBitmap(bm);
				
				ImageView closeItemTxt = (ImageView)v.findViewById(R.id.chooseimage_close_image);
				// The tag carries the item view, path and bitmap so the close listener can remove
				// all three without searching.
				CloseImageTag mCloseImageTag = new CloseImageTag(v,i,picPath,bm);
				closeItemTxt.setTag(mCloseImageTag);
				closeItemTxt.setOnClickListener(onClickListenerHandler);
				Bimp.bmp.add(bm);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	 public int getStatusBarHeight() { 
	      int result = 0;
	      // The status bar height is looked up by name among the platform resources and stays 0 if
	      // it is not found.
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen","android");
	      if (resourceId > 0) {
	          result = getResources().getDimensionPixelSize(resourceId);
	      } 
	      return result;
	  }

	private void initView()
	{
		Display mDisplay = getWindowManager().getDefaultDisplay();
		
		int dpHeight = Account.pxToDp(this, mDisplay.getHeight());
		gridView = (GridView)findViewById(R.id.chooseimagegridview);
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		// The grid gets the screen height less 56 dp and 150 dp, less the status bar: a 640 dp
		// screen at density 2 gives 434 dp, which is 868 px, and with a 48 px status bar the grid
		// is 820 px.
		params.height = Account.dpToPx(this,dpHeight - 56 - 150)  - getStatusBarHeight();
	
		
		gridView.setLayoutParams(params);
		//设置数据init ChooseImageGridAdapter
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// mHandler lets the adapter ask for the max-reached toast, and the callback set below
		// keeps the tip text current.
		adapter = new ChooseImageGridAdapter(ActivityChooseImage.this, dataList,mHandler,mLinearLayout);
		gridView.setAdapter(adapter);
		adapter.setTextCallback(textcallback);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping an item here only asks the grid to redraw.
				adapter.notifyDataSetChanged();
			}
		});
	}
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case 1:
					// The shared selection is cleared and its thumbnails freed before leaving, so
					// the next visit starts empty; changeType from the incoming intent is passed
					// on with isNewCreate false.
					Bimp.drr.clear();
					for (Bitmap bm : Bimp.bmp) {
						bm.recycle();
					}
					Bimp.bmp.clear();
					//选择完成图片后进入制作页
					Intent intent = new Intent(ActivityChooseImage.this, ActivityProduce.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isNewCreate", false);
					bundle.putInt("changeType", changeType);
					intent.putExtras(bundle);
					loadingBar.dismiss();
					startActivity(intent);
					finish();
					break;
			}
			super.handleMessage(msg);
		}
	};
	private View.OnClickListener onClickListenerHandler = new View.OnClickListener() {
	 
		@Override
		public void onClick(View view) {
			ImageView closeItemTxt = (ImageView)view;
			CloseImageTag ncit = (CloseImageTag)closeItemTxt.getTag();
			Bitmap pbmp = ncit.bmp;
			String ppath = ncit.path;
			// Removes the path by value and the bitmap by reference, refreshes the tip, then drops
			// the strip item and redraws the grid so its state follows.
			Bimp.drr.remove(ppath);
			Bimp.bmp.remove(pbmp);
			if(textcallback !=null)
				textcallback.onListen(Bimp.drr.size());
			View tapview = ncit.convertView;
			mLinearLayout.removeView(tapview);
			adapter.notifyDataSetChanged();
		}
	};
	
	
	private ChooseImageGridAdapter.TextCallback textcallback = new ChooseImageGridAdapter.TextCallback() {
		public void onListen(int count)
		{
			TextView chooseImageTipTxt = (TextView)findViewById(R.id.chooseImageTipTxt);
			// The count argument is not used; the remaining number is worked out again from
			// Bimp.drr.
			chooseImageTipTxt.setText("选择"+image_count+"张图片("+((image_count - Bimp.drr.size()))+")");

		}
	}; 
	Handler mHandler = new Handler(){
        @Override  
        public void handleMessage(Message msg) {  
            // Only message 0 is handled; it shows the toast saying the maximum number of pictures
            // is already selected.
            switch (msg.what) { 
            case 0: 
            	Toast.makeText(ActivityChooseImage.this, "已达最大选择张数", 400).show();
            	break;
            }
        } 
    };	

}
