/*
 * Shows each album of the account's album list as a grid cell with its title and preview image.
 * The preview comes from a cache file, or else from a background download whose result comes back
 * through the adapter's own handler. That handler sets the image only if the cell still shows the
 * same album, and keeps each downloaded bitmap in a list that recycleBitmaps frees. The share,
 * preview and delete buttons post messages to the handler the caller passes in. Delete first asks
 * for confirmation in a dialog, then calls a web endpoint in a background task and reports the
 * outcome as message -2 or -3.
 */
package com.example.testpic;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmenia.feimi.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GallaryGridAdapter extends BaseAdapter {
	/**
	 * Caller's handler: receives what 1 (preview), 2 (share), -2 (delete succeeded, with id and
	 * url) and -3 (delete failed).
	 */
	private Handler mHandler;
	Handler handler;
	private ArrayList<Album> albumList;
	ActivityPhotoAlbum act;
	/**
	 * Album position to the ImageView last bound for it; since cells are recycled, one ImageView
	 * can sit under several keys.
	 */
	private HashMap<Integer, ImageView> imageViews = null;
	/**
	 * Every bitmap delivered by a successful download, kept so recycleBitmaps can free them.
	 */
	private ArrayList<Bitmap> bitmapDownloads;
	/**
	 * Written by the background thread of each download task.
	 */
	private Bitmap currentDownloadBitmap = null;
	/**
	 * Set when a delete is confirmed and read later by DeleteAlbumTask, so it holds the id of the
	 * latest confirmed deletion.
	 */
	private String currentDelTemplateId;
	private static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();

	static{
		// Purgeable decoding lets the system drop the pixel memory of cached previews under memory
		// pressure and decode them again when drawn.
		sBitmapOptions.inPurgeable = true;
	}
 
	public GallaryGridAdapter(ActivityPhotoAlbum act, Handler mHandler){
		// Receives results from DownloadAlbumPreviewTask on the thread that built the adapter. The
		// "index" string is the album's position, the key of the view last bound to it in imageViews;
		// a recycled view that shows another album by now is left alone.
		handler = new Handler (){
			public void handleMessage (Message msg){
				Album album = (Album) msg.obj;
				switch(msg.what){
				// Download failed: put the placeholder back and leave the album with no preview
				// bitmap.
				case -1:{
					String indexstr = msg.getData().getString("index");
					// The index travels as a string, e.g. "3" becomes key 3 in imageViews.
					int index = new Integer(indexstr);
					ImageView imageView = imageViews.get(index);
					Bitmap bitmap = BitmapFactory.decodeResource(act.getResources(), R.drawable.loading_preview);
					if (((GallaryImageTag) imageView.getTag()).album == album) {
						imageView.setImageBitmap(bitmap);
					}
					album.albumBitmap = null;
					break;
				}
				case 1:{
					String indexstr = msg.getData().getString("index");
					System.out.println("set index image:" + indexstr);
					int index = new Integer(indexstr);
					ImageView imageView = imageViews.get(index);
					// The task's own bitmap: the field may already hold a later download's.
					Bitmap currentDownloadBitmap = msg.getData().getParcelable("bitmap");
					if (((GallaryImageTag) imageView.getTag()).album == album) {
						imageView.setImageBitmap(currentDownloadBitmap);
					}
					// Tracked so recycleBitmaps frees it later.
					bitmapDownloads.add(currentDownloadBitmap);
					album.albumBitmap = currentDownloadBitmap;
					break;
				}
				default:
				}
				
				super.handleMessage(msg);
			}
		};
		this.act = act;
		this.mHandler = mHandler;
		albumList = Account.getInstance().getAlbums();
		imageViews = new HashMap<Integer, ImageView> ();
		bitmapDownloads = new ArrayList<Bitmap> ();
	}
	
	/**
	 * Frees each downloaded bitmap and empties the list; any ImageView or album still holding one
	 * must not draw it afterwards, so call this only once the grid is no longer shown.
	 */
	public void recycleBitmaps () {
		for (Bitmap bitmap: bitmapDownloads) {
			bitmap.recycle();
		}
		bitmapDownloads.clear();
	}
	
	/**
	 * Caches a cell's image and title views in the cell's tag, so a recycled cell skips the
	 * lookups.
	 */
	class Holder{
		public ImageView iv;
		public TextView tv;
	}

	@Override
	public int getCount() {
		int count = 0;
		if(albumList != null){
			count = albumList.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;
		if(convertView == null) {
			holder = new Holder();
			convertView = View.inflate(act, R.layout.album_item, null);
			holder.iv = (ImageView)convertView.findViewById(R.id.photo_img);
			holder.tv = (TextView)convertView.findViewById(R.id.album_des_title);
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		
		ImageView imageView = (ImageView)convertView.findViewById(R.id.photo_img);
		Album album = albumList.get(position);
		holder.tv.setText(album.title);
		TextView tv = (TextView) convertView.findViewById(R.id.album_des_title);
		tv.setText(album.title);
		// indexOf gives the first equal album's position, which matches position unless an equal
		// album sits earlier in the list.
		int index = albumList.indexOf(album);

		File file = new File(album.albumPreviewPathInCache());
		// No cached preview yet: start a download with the album's image url and its index, and
		// show the placeholder meanwhile.
		if (!file.exists()) {
					
			DownloadAlbumPreviewTask currentDownloadAlbum = new DownloadAlbumPreviewTask();  
			currentDownloadAlbum.execute(album.img,"" + index);
					
			Bitmap bitmap = BitmapFactory.decodeResource(act.getResources(), R.drawable.loading_preview);
			imageView.setImageBitmap(bitmap);
			// Registered so the handler can find this view when the download for this index
			// finishes.
			imageViews.put(index, imageView);
			album.albumBitmap=null;
		}else{
			if (file!=null){
				try {
					FileInputStream in = new FileInputStream(file);
					// decodeStream returns null for an unreadable file, which clears the image.
					Bitmap bitmap = BitmapFactory.decodeStream(in, null, sBitmapOptions);
					in.close();
					imageView.setImageBitmap(bitmap);
					imageViews.put(index, imageView);
					album.albumBitmap = bitmap;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// set share button function
		GallaryImageTag tag = new GallaryImageTag(album);
		// Set after loading; the download handler compares this tag's album with the message's
		// album before drawing.
		holder.iv.setTag(tag);

		
		ImageView sharedBt=(ImageView)convertView.findViewById(R.id.btn_share);
		// The buttons carry the same tag, and their listeners read the album from the clicked
		// view.
		sharedBt.setTag(tag);
		sharedBt.setOnClickListener(new ImageView.OnClickListener(){
			@Override
			public void onClick(View v){
				ImageView gciview = (ImageView) v;
				GallaryImageTag ttag = (GallaryImageTag) gciview.getTag();
				
				// what 2 asks the caller to share the album; the bundle carries its template name,
				// title and urls.
				Message message = Message.obtain(mHandler, 2);
				message.obj = ttag.album;
				Bundle bundle = new Bundle();
				bundle.putString("templatename", ttag.album.templatename);
				bundle.putString("title", ttag.album.title);//title
				bundle.putString("url", ttag.album.url);//templet url
				bundle.putString("burl", ttag.album.burl);
				message.setData(bundle);
				message.sendToTarget();
			}
		});
		
		// preview button function
		ImageView previewBt = (ImageView)convertView.findViewById(R.id.btn_play);
		previewBt.setTag(tag);
		previewBt.setOnClickListener(new ImageView.OnClickListener(){
			@Override
			public void onClick(View v){
				ImageView gciview = (ImageView) v;
				GallaryImageTag ttag = (GallaryImageTag) gciview.getTag();
				
				// what 1 asks the caller to preview the album, with the same bundle as sharing.
				Message message = Message.obtain(mHandler, 1);
				message.obj = ttag.album;
				Bundle bundle = new Bundle();
				bundle.putString("templatename", ttag.album.templatename);
				bundle.putString("title", ttag.album.title);
				bundle.putString("url", ttag.album.url);
				bundle.putString("burl", ttag.album.burl);
				message.setData(bundle);
				message.sendToTarget();
			}
		});
		
		ImageView del_image = (ImageView)convertView.findViewById(R.id.btn_del);
		del_image.setTag(tag);
		del_image.setOnClickListener(new ImageView.OnClickListener(){
			@Override
			public void onClick(View v){
				ImageView gciview = (ImageView) v;
				final GallaryImageTag ttag = (GallaryImageTag) gciview.getTag();
				
				// Asks for confirmation; only the confirm button starts the deletion.
				LinearLayout winView = (LinearLayout) act.getLayoutInflater().inflate(R.layout.isdeletealbum_dialog_view, null);
				final Dialog winDialog = new Dialog(act, R.style.myDialogTheme);
		        winDialog.setContentView(winView);
			    winDialog.show();
			    
			    Button button = (Button) winView.findViewById(R.id.canceldel_bt);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						winDialog.dismiss();
					}
				});
				Button lgbutton = (Button) winView.findViewById(R.id.suredel_bt);
				lgbutton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						winDialog.dismiss();
						act.showLoadingBar();
						currentUrl = ttag.album.url;
						// Requires the url to contain "usertempletid="; the id is the text after
						// it, e.g. "a=1&usertempletid=42" gives "42".
						currentDelTemplateId = ttag.album.url.split("usertempletid=")[1];
						System.out.println("del template:" + currentDelTemplateId);

						DeleteAlbumTask deleteAlbum = new DeleteAlbumTask();  
						deleteAlbum.execute("type=del&usertempletid=" + currentDelTemplateId + "&id=" + Account.getInstance().getId());
					}
				});
			}
		});
		
		return convertView;
	}
	
	/**
	 * Url of the album being deleted, returned to the caller in the -2 message.
	 */
	private String currentUrl;
	@SuppressLint("NewApi")
	private class DeleteAlbumTask extends AsyncTask<String, Void, Void>  {    
		  
		@Override
        protected Void doInBackground(String... params) {  
			String sr = HttpRequest.sendGet("http://albums.example//api/usertemplet.php",params[0]);
		
			try {
				JSONObject obj = new JSONObject(sr);
				try {
					// Only a result of "1" (any case) counts as success; anything else gives -3.
					if(obj.getString("result").equalsIgnoreCase("1")){
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("currentDelTemplateId", currentDelTemplateId);
						bundle.putString("url", currentUrl);
						message.setData(bundle);
						message.what = -2;
						mHandler.sendMessage(message);
					}else{
						Message message = new Message();
						message.what = -3;
						mHandler.sendMessage(message);
					}
					Log.i("UPLOADPROFILE", "UPLOADPROFILE:"+obj.getString("msg"));
				} catch (JSONException e) {    
					e.printStackTrace();
					Message message = new Message();
					message.what = -3;
					mHandler.sendMessage(message);
				} 
			} catch (JSONException e1) {  
				
				e1.printStackTrace();
				Message message = new Message();
				message.what = -3;
				mHandler.sendMessage(message);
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
	
	@SuppressLint("NewApi")
	private class DownloadAlbumPreviewTask extends AsyncTask<String, Void, Void>  { 
		  
		@Override
        protected Void doInBackground(String... params) {
			currentDownloadBitmap = returnBitmap(params[0]);
			
			int position = Integer.parseInt(params[1]);
			Album album = albumList.get(position);
			if (currentDownloadBitmap!=null) {
				// Saved as JPEG to the album's cache path, so the next getView reads the file
				// instead of downloading.
				FileUtils.savePic(currentDownloadBitmap, album.albumPreviewPathInCache(),
						Bitmap.CompressFormat.JPEG);
				Message message = new Message();
				message.what = 1;
				Bundle bundle = new Bundle();
				bundle.putString("index", params[1]);
				bundle.putParcelable("bitmap", currentDownloadBitmap);
				message.setData(bundle);
				message.obj = album;
				// what 1 carries the index, the bitmap in the bundle and the album in obj.
				handler.sendMessage(message);
			} else {
				Message message = new Message();
				message.what = -1;
				Bundle bundle = new Bundle();
				bundle.putString("index", params[1]);
				message.setData(bundle);
				message.obj = album;
				// what -1 carries only the index and the album.
				handler.sendMessage(message);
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
	  
		/**
		 * Returns null for a malformed url, an I/O error, or a stream that does not decode as an
		 * image.
		 */
		private Bitmap returnBitmap(String url) {
			// download preview pic
			URL myFileUrl = null;
			Bitmap bitmap = null;
			try {
				myFileUrl = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				System.out.println("download preview url2:" + url);
				return bitmap;
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				System.out.println("download preview url1:" + url);
				e.printStackTrace();
			}
			return bitmap;
		}
		
	} 

	/**
	 * Wraps the album a cell shows; the handler compares it by reference to detect recycled cells.
	 */
	class GallaryImageTag{
		public Album album;

		GallaryImageTag(Album album) {
			this.album = album;
		}
	}

}
