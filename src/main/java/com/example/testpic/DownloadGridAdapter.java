/*
 * Backs a grid of downloadable templates. getView binds each TemplateListItem row, fetches its
 * album thumbnail in a background task when no cached album.jpg exists, and wires up the row and
 * its download button. A download request becomes a DownloadItem in downloadQueue.
 * DownloadTemplateFileTask runs these one at a time: it fetches and unzips the template archive
 * and charges points for templates the account does not already own. Background tasks never touch
 * views; they post numbered messages to handler, which updates views, queue state and the
 * database, then starts the next queued download.
 */
package com.example.testpic;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmenia.feimi.FeiMiApp;
import com.melmenia.feimi.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipException;

import javax.net.ssl.HttpsURLConnection;

public class DownloadGridAdapter extends BaseAdapter{
	
	/**
	 * Set as the tag of a row's icon view so the handler can check, by reference, that the view
	 * still shows the same TemplateListItem before replacing its image.
	 */
	class GallaryImageTag
	{
		public TemplateListItem album;
		GallaryImageTag(TemplateListItem parm_album)
		{
			album = parm_album;
		}
	}
	private static SharedPreferences pointData;
	/**
	 * Shared decode options for cached album.jpg files; the static block below marks them
	 * purgeable.
	 */
	private static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
	ActivityDownloadTemplates act;
	private ArrayList<TemplateListItem> list;
	private Bitmap currentDownloadBitmap = null;
	private String currentUrl;
	/**
	 * Every thumbnail delivered through message 1, kept so recycleBitmaps can free them later.
	 */
	private ArrayList<Bitmap> bitmapDownloads;
	/**
	 * Maps a list position to the icon view last bound for it; a later bind of the same position
	 * replaces the entry.
	 */
	private HashMap<Integer, ImageView> imageViews;
	/**
	 * Holds items that are WATING, DOWNLOADING or already downloaded; failed items are removed so
	 * they can be queued again, while downloaded ones stay and keep inDownloadQueue true for their
	 * name.
	 */
	private ArrayList<DownloadItem> downloadQueue;
	private Handler mHandler;
	static
	{
		// Enable image recycling by default
		sBitmapOptions.inPurgeable = true;
	}
	/**
	 * True while a DownloadTemplateFileTask is running; addDownloadQueue starts a task only when
	 * this is false.
	 */
	private boolean downloading = false;
	private String currentDelTemplateId;
	/**
	 * Runs on the thread that built the adapter, since a Handler built without arguments binds to
	 * that thread's looper. Codes: 1 and -1 end a thumbnail fetch, 6 and 9 report progress, 10
	 * means success, 13 a download failure, 14 an unpack failure, 20 opens a template and 21 shows
	 * a preview.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what)
			{
				case 1:
				{
					//set the index image
					String indexstr = msg.getData().getString("index");
					System.out.println("set index image:"+indexstr);
					// The index travels as a string in the bundle and is parsed back into the
					// position the task was started for.
					int index = new Integer(indexstr);
					ImageView imageView = imageViews.get(index);
					// The task's own bitmap: the field may already hold a later download's.
					Bitmap currentDownloadBitmap = msg.getData().getParcelable("bitmap");
					//the view last bound to index, unless it shows another item by now
					if(((GallaryImageTag)imageView.getTag()).album == list.get(index))
						imageView.setImageBitmap(currentDownloadBitmap);
					// Kept for recycleBitmaps even when the row has moved on to another item.
					bitmapDownloads.add(currentDownloadBitmap);
				}
				break;
				case 10://this item is downloaded.
					DownloadItem item = (DownloadItem)msg.obj;
					item.setState(DownloadItem.DOWNLOADED);
					TemplateListItem templateItem;
					// item.position is the index captured in getView when the button was clicked.
					templateItem = list.get(item.position);
					templateItem.downloaded = true;
					//update the template information
					FeiMiApp.self.getDatabaseHelper().updateTemplate(item.item);
					
					// Success does not remove the item from the queue; its DOWNLOADED state makes
					// isAllDownloaded and getNextDownloadItemForTask skip it.
					DownloadNextTask();
					
					break;
				case 9:
					item = (DownloadItem)msg.obj;
					// Code 9 arrives once per chunk read; code 6 below is sent once with 0 when
					// the task starts, and both are handled the same way.
					int progress = msg.arg1;
					item.setState(DownloadItem.DOWNLOADING);
					item.setProgress(progress);
					break;
				case 6:
					item = (DownloadItem)msg.obj;
					progress = msg.arg1;
					item.setState(DownloadItem.DOWNLOADING);
					item.setProgress(progress);
					break;
				case 20:
					act.gotoMakePage((String)msg.obj);
					break;
				case -1:
				{
					//set the index image
					String indexstr = msg.getData().getString("index");
					int index = new Integer(indexstr);
					ImageView imageView = imageViews.get(index);
					// Falls back to the loading placeholder when the thumbnail fetch returned
					// null.
					Bitmap bitmap = BitmapFactory.decodeResource(act.getResources(), R.drawable.loading_preview);
					if(((GallaryImageTag)imageView.getTag()).album == list.get(index))
						imageView.setImageBitmap(bitmap);
				}					
					break;
				case 13:
				    Toast.makeText(act, "下载模板出错", Toast.LENGTH_LONG).show();
					item = (DownloadItem)msg.obj;
					item.setState(DownloadItem.DOWNLOAD_FAILED);
					// Removing the failed item makes inDownloadQueue return false, so the user can
					// queue it again.
					downloadQueue.remove(item);
					
					DownloadNextTask();
					break;
				case 14:
				     Toast.makeText(act, "解压模板出错，模板文件可能损坏", Toast.LENGTH_LONG).show();
					item = (DownloadItem)msg.obj;
					item.setState(DownloadItem.DOWNLOAD_FAILED);
					downloadQueue.remove(item);
			    	DownloadNextTask();
				break;
				case 21:
				{
					final String url = (String)msg.obj;
					System.out.println("showPreview url:"+url);
					// On a cellular connection the preview opens only after the user confirms the
					// dialog; the negative button does nothing.
					if(FeiMiApp.is3G(act))
					{
						 AlertDialog isExit = new AlertDialog.Builder(act).create();   
						  
						  
						 isExit.setTitle("友情提醒");   
						 isExit.setMessage("您当前使用的是蜂窝网络，下载会产生流量费用，是否继续？");   
						  
						 isExit.setButton("确定", new DialogInterface.OnClickListener()
						 {   
						  public void onClick(DialogInterface dialog, int i)   
						  {   
						   act.showPreview(url);
						  }});   
						  
						  
						 isExit.setButton2("取消", new DialogInterface.OnClickListener()
						 {   
						  public void onClick(DialogInterface dialog, int i)   
						  {   
						   ;  
						  }   
						 });   
						  
						 isExit.show(); 
					}
					else
					{
						act.showPreview(url);
					}
					
				}
				break;
			}
			super.handleMessage(msg);
		};
	};
	/**
	 * list comes from the app instance; background tasks and the handler index into it by
	 * position, so its order must not change while they run.
	 */
	public DownloadGridAdapter(ActivityDownloadTemplates act,Handler mHandler)
	{
		this.act = act;
		this.mHandler = mHandler;
		this.list = FeiMiApp.getInstance(act).getTemplateList();
		imageViews = new HashMap<Integer, ImageView>();
		bitmapDownloads = new ArrayList<Bitmap>();
		downloadQueue = new ArrayList<DownloadItem>();
	}
	@Override
	public int getCount() {
		return list==null?0:list.size();
	}
	/**
	 * Frees every thumbnail delivered so far; drawing a recycled bitmap throws, so call this only
	 * once the grid no longer shows them.
	 */
	public void recycleBitmaps()
	{
	    for(Bitmap bmp:bitmapDownloads)
	    {
	        bmp.recycle();
        }
		bitmapDownloads.clear();
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	class Holder
	{
		public ImageView iv;
		public TextView tv;
		public ImageView download_button;
		public TextView dtv;
		public TextView ptv;
	}
	
	/**
	 * True when no item is WATING or DOWNLOADING; an empty queue counts as all downloaded.
	 */
	boolean isAllDownloaded()
	{
		for(DownloadItem item:downloadQueue)
		{
			if(item.getState() == DownloadItem.DOWNLOADING ||
					item.getState() == DownloadItem.WATING)
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns the first WATING item in insertion order, so downloads run first come, first served,
	 * or null when none waits.
	 */
	DownloadItem getNextDownloadItemForTask()
	{
		Iterator<DownloadItem> iterator = downloadQueue.iterator();
		while(iterator.hasNext())
		{
			DownloadItem item = iterator.next();
			if(item.getState() == DownloadItem.WATING)
			{
				return item;
			}
		}
		return null;
	}
	/**
	 * Starts at most one task and is called after each finished or failed download, chaining
	 * through the queue. With nothing waiting it clears downloading, so the next addDownloadQueue
	 * starts a task at once.
	 */
	private void DownloadNextTask()
	{
		if(!isAllDownloaded())
		{
			DownloadItem item = getNextDownloadItemForTask();
			if(item != null)
			{
				System.out.println("下载任务获取:"+item.item.name);
				downloading = true;
				new DownloadTemplateFileTask().execute(item);
			}
			else
			{
				downloading = false;
				System.out.println("没有下载任务在等待队列中");
			}
		}
		else
		{
			downloading = false;
			System.out.println("没有下载任务");
		}
	}
	/**
	 * The item is marked WATING before it is added so getNextDownloadItemForTask can pick it; if a
	 * task is already running, the queue reaches this item through DownloadNextTask.
	 */
	private void addDownloadQueue(DownloadItem d)
	{
		System.out.println("addDownloadQueue下载任务" + d.item.downloaded);
		d.setState(DownloadItem.WATING);
		downloadQueue.add(d);
		if(downloading == true)return;
		DownloadNextTask();
	}
	/**
	 * Rebuilt on every getView from Account.getPhone() split on commas; each entry names a
	 * template the account owns, which shows no point cost and skips the balance check.
	 */
	static HashMap<String,String> ownedTemletsMap;
	/**
	 * Points one download costs; shown on the row and subtracted after a successful download of a
	 * template the account does not own.
	 */
	private static final int downPoint = 2;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder;
		// A new row inflates its views once and stores them in a Holder; a recycled row reads its
		// Holder back from the tag.
		if(convertView==null)
		{
			holder = new Holder();
			convertView = View.inflate(act, R.layout.download_item, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.download_icon);
			holder.tv = (TextView) convertView.findViewById(R.id.download_title);
			holder.dtv = (TextView) convertView.findViewById(R.id.download_progress);
			holder.ptv = (TextView)convertView.findViewById(R.id.download_point);
			holder.download_button = (ImageView)convertView.findViewById(R.id.download_button);
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}
		// For example, a value "a,b" makes templates named a and b count as owned.
		String phone = Account.getInstance().getPhone();
		String[] ownedTemlets = phone.split(",");
		ownedTemletsMap = new HashMap<String, String>();
		for (int i = 0; i <ownedTemlets.length; i++) {
			ownedTemletsMap.put(ownedTemlets[i], "true");
		}
		TemplateListItem item = list.get(position);
		// index, taken from list.indexOf, keys imageViews and travels with the tasks and messages
		// as the item's position.
		final int index = list.indexOf(item);
		
		ImageView download_button = (ImageView)convertView.findViewById(R.id.download_button);
		TextView download_progress = (TextView) convertView.findViewById(R.id.download_progress);
		TextView download_point = (TextView)convertView.findViewById(R.id.download_point);
		if (ownedTemletsMap.containsKey(item.name)) {
			download_point.setText("(已购) ");
		}else{

			download_point.setText("("+downPoint+"点)");
		}
		// Hidden on every bind, including recycled rows.
		download_progress.setVisibility(View.INVISIBLE);
		Bitmap bitmap;
		if(item.downloaded)
		{
			bitmap = BitmapFactory.decodeResource(act.getResources(), R.drawable.downloaded);
			download_button.setImageBitmap(bitmap);
			download_point.setVisibility(View.INVISIBLE);
			//a recycled row may carry the listener of an undownloaded item
			download_button.setOnClickListener(null);
			download_button.setClickable(false);
		}
		else
		{
			bitmap = BitmapFactory.decodeResource(act.getResources(), R.drawable.downloadsmallbt);
			download_button.setImageBitmap(bitmap);
			download_point.setVisibility(View.VISIBLE);	
			// Captured so the click handler fills the DownloadItem with this row's progress and
			// point views.
			final Holder holder1 = holder;
			download_button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Checked again at click time because the item may have finished downloading
					// since this row was bound.
					if(item.downloaded)
					{
						Message message = new Message();
						message.what = 20;
						message.arg1 = index;
						message.obj = item.name;
						handler.sendMessage(message );
					}
					else if ((!ownedTemletsMap.containsKey(item.name)) && Account.getInstance().getPoint() - downPoint <0) {
						Toast.makeText(act, "点数不够,请前往设置>个人资料界面进行充值", Toast.LENGTH_SHORT).show();
					} else {	
						final ImageView gciview = (ImageView)v;
						// Queuing is matched by template name, so clicking again while an item is
						// queued, or after it finished in this adapter, only logs.
						if(!inDownloadQueue(item))
						{
							// On cellular data the item is queued only after the user confirms;
							// cancelling queues nothing.
							if(FeiMiApp.is3G(act))
							{
								 AlertDialog isExit = new AlertDialog.Builder(act).create();   
								  
								  
								 isExit.setTitle("友情提醒");   
								 isExit.setMessage("您当前使用的是蜂窝网络，下载会产生流量费用，是否继续？");   
								  
								 isExit.setButton("确定", new DialogInterface.OnClickListener()
								 {   
								  public void onClick(DialogInterface dialog, int i)   
								  {   
								   DownloadItem d = new DownloadItem();
									d.item = item;
									d.iv = gciview;
									d.downloadProgress = holder1.dtv;
									d.downloadPoint = holder1.ptv;
									d.position = index;
									addDownloadQueue(d);
									 System.out.println("下载任务添加:"+item.name);
								  }});   
								  
								  
								 isExit.setButton2("取消", new DialogInterface.OnClickListener()
								 {   
								  public void onClick(DialogInterface dialog, int i)   
								  {   
								   ;  
								  }   
								 });   
								  
								 isExit.show(); 
							}
							else
							{
								DownloadItem d = new DownloadItem();
								d.item = item;
								d.iv = gciview;
								d.downloadProgress = holder1.dtv;
								d.downloadPoint = holder1.ptv;
								d.position = index;
								addDownloadQueue(d);
								 System.out.println("下载任务添加:"+item.name);
							}
						}
						else
						{
							System.out.println("下载任务已经添加:"+item.name);
						}
					}
				}});
		}
		
		
		// Opens a downloaded template through message 20; otherwise sends the preview URL as
		// message 21, which may ask for confirmation on cellular data.
		convertView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(item.downloaded)//直接打开
				{
					Message message = new Message();
					message.what = 20;
					message.arg1 = index;
					message.obj = item.name;
					handler.sendMessage(message );
				}
				else//显示预览图
				{
					Message message = new Message();
					message.what = 21;
					message.arg1 = 0;
					message.obj = item.previewURL;
					System.out.println("showPreview message.obj:"+item.previewURL+" item.name:"+item.name);
					handler.sendMessage(message);
				}
			}
		});
		RoundAngleImageView imageView = (RoundAngleImageView)convertView.findViewById(R.id.download_icon);
		
		// An album.jpg saved by an earlier fetch is decoded from disk; otherwise a preview task
		// fetches it while the placeholder shows.
		File file = new File(FeiMiApp.templatePath+"/"+item.name+"/album.jpg");
		if(!file.exists())
		{
			new DownloadAlbumPreviewTask().execute(item.img,index+"");
			bitmap = BitmapFactory.decodeResource(act.getResources(), R.drawable.loading_preview);
			imageView.setImageBitmap(bitmap);
			// Registered so the handler can find this view when the task reports back by index.
			imageViews.put(index, imageView);
		}
		else if(file!=null)
		{
			
			try {
				FileInputStream in = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(in, null,
						sBitmapOptions);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			imageView.setImageBitmap(bitmap);
			imageViews.put(index, imageView);
		}
		 TextView tv = (TextView)convertView.findViewById(R.id.download_title);
		 tv.setText(item.title);
		 // The handler compares this tag with list.get(index), so a recycled view that now shows
		 // another item keeps its image.
		 GallaryImageTag tag = new GallaryImageTag(item);
		 holder.iv.setTag(tag);
		 return convertView;
	}
	
	/**
	 * Downloads one queued template archive and reports progress and the outcome to the handler;
	 * each outcome message makes the handler start the next queued task.
	 */
	@SuppressLint("NewApi")
	private class DownloadTemplateFileTask extends AsyncTask<DownloadItem, Void, Void>
	{
		@Override
		protected Void doInBackground(DownloadItem... params) {

			DownloadItem d = params[0];
			Message message;
			message = new Message();
			message.what = 6;
			message.arg1 = 0;
			message.obj = d;
			handler.sendMessage(message);
			
    		// The archive is written as name.zip beside the template folders and deleted after
    		// unpacking, whether or not unpacking succeeds.
    		String zipFilePath = FeiMiApp.templatePath + d.item.name + ".zip";  
            File zipFile = null;
           try
           {  
    	       URL url=new URL(d.item.url);
    	       HttpURLConnection http;
    	       if(url.getProtocol().toLowerCase().equals("https"))
    	       {
    	    	   HttpsURLConnection https = (HttpsURLConnection)url.openConnection();
    	    	   http = https;
    	       }
    	       else
    	       {
    	    	   http =(HttpURLConnection)url.openConnection();;
    	       }
    	       http.connect();  
    	       // Only status 200 continues; any other status, including 401, reports code 13.
    	       if(http.getResponseCode() == 200)
    	       {
		            // -1 when the server sends no length; the guard below then reports 0 progress.
		            int lenghtOfFile = http.getContentLength();
		            try (InputStream input = new BufferedInputStream(url.openStream());  
		            		OutputStream output = new FileOutputStream(zipFilePath)) {  
		            	byte data[] = new byte[1024];  
		            	long total = 0;
		            	int count;  
		            	while ((count = input.read(data)) != -1) {  
		            		total += count;
		            		message = new Message();
		            		message.what = 9;
		            		// E.g. 512000 of 1024000 bytes gives 50; long arithmetic keeps
		            		// total*100 from overflowing an int on large files.
		            		message.arg1 = lenghtOfFile > 0 ? (int)(total*100/lenghtOfFile) : 0;
		            		message.obj = d;
		            		handler.sendMessage(message);
		            		output.write(data, 0, count);  
		            	}  
		            }  
		            zipFile = new File(zipFilePath);
		            try
		            {
			            // Unpacks into the template folder, then copies two shared script files
			            // into that template's folder.
			            FileUtils.upZipFile(zipFile, FeiMiApp.templatePath);
			            //copy jquery.mini.js to the folder
			            FileUtils.copyFile(FeiMiApp.templatesRootPath + "script/jquery.mini.js", 
			            		FeiMiApp.templatePath + d.item.name + "/jquery.mini.js");
			            FileUtils.copyFile(FeiMiApp.templatesRootPath + "editor.js", 
			            		FeiMiApp.templatePath + d.item.name + "/editor.js");
			            // Sent before the point charge below, so the handler marks the item
			            // downloaded and starts the next task while this thread still updates the
			            // account.
			            message = new Message();
						message.what = 10;
						message.arg1 = 0;
						message.obj = d;
						handler.sendMessage(message);
		            } catch (ZipException e)
		            {
		            	e.printStackTrace();
		            	message = new Message();
						message.what = 14;
						message.arg1 = 0;
						message.obj = d;
						handler.sendMessage(message);
						//not downloaded: neither marked nor charged
						zipFile.delete();
						return null;
		            }
		            catch (IOException e) {  
			            e.printStackTrace();
			          	message = new Message();
						message.what = 13;
						message.arg1 = 0;
						message.obj = d;
						handler.sendMessage(message);
						zipFile.delete();
						return null;
			        }
		            zipFile.delete();
		            // Ownership is checked again here from the same comma-separated value,
		            // independently of ownedTemletsMap.
		            String phone = Account.getInstance().getPhone();
		            String[] ownedTemlets = phone.split(",");
		            boolean isOwned = false;
		            int i = 0;
		            for (; i < ownedTemlets.length; i++) {
						if (ownedTemlets[i].equals(d.item.name)) {
							isOwned = true;
							break;
						}
					}
					d.item.downloaded = true;
					
					//update database
				   if (!isOwned) {
					    	//update point
				       int realPoint = Account.getInstance().getPoint() - downPoint;
			             // The server and the local account both get the balance minus downPoint,
			             // e.g. 5 becomes 3, with the template name sent as phoneadd.
			             String userInfo = "type=set&id="+Account.getInstance().getId()+"&phoneadd="+d.item.name+"&point="+realPoint;
			             HttpRequest.sendGet("http://appserver.example//api/userinfo.php", userInfo);
						 Account.getInstance().setPoint(realPoint);
						 DatabaseHelper dbhelper = FeiMiApp.getInstance(act).getDatabaseHelper();
						 dbhelper.updateAccount(Account.getInstance().getId(), false);
					}	
				    return null;
    	       }
    	       else if(http.getResponseCode() == 401)
    	       	{
    	       		message = new Message();
					message.what = 13;
					message.arg1 = 0;
					message.obj = d;
					handler.sendMessage(message);
    	       }
    	       else
    	       {
    	    	   message = new Message();
					message.what = 13;
					message.arg1 = 0;
					message.obj = d;
					handler.sendMessage(message);
    	       }
           } catch (Exception e) {  
	            e.printStackTrace();
	          	message = new Message();
				message.what = 13;
				message.arg1 = 0;
				message.obj = d;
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
	}
	
	/**
	 * Matches by template name across all queue states, so a downloaded item still counts.
	 */
	public boolean inDownloadQueue(TemplateListItem item)
	{
		for(DownloadItem d:downloadQueue)
		{
			System.out.println("d.item.name:"+d.item.name+"item.name:"+item.name);
			if(d.item.name.equals(item.name))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Fetches a template's thumbnail from its URL and list index, passed as strings, and saves it
	 * as album.jpg in the template folder so later binds read it from disk. It then posts the
	 * bitmap or a failure to the handler.
	 */
	@SuppressLint("NewApi")
	private class DownloadAlbumPreviewTask extends AsyncTask<String, Void,Void>
	{
		/**
		 * Returns null on a malformed URL, on an I/O failure, or when BitmapFactory cannot decode
		 * the data.
		 */
		private Bitmap returnBitmap(String url) {
			URL fileUrl = null;
			Bitmap bitmap = null;

			try {

				fileUrl = new URL(url);

			} catch (MalformedURLException e) {

				e.printStackTrace();

				System.out.println("download itemalbum url2:"+url);
				return bitmap;

			}

			try {
				HttpURLConnection conn = (HttpURLConnection) fileUrl
						.openConnection();

				conn.setDoInput(true);

				conn.connect();

				InputStream is = conn.getInputStream();

				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			}

			catch (IOException e) {
				System.out.println("download itemalbum url1:"+url);
				e.printStackTrace();
				return bitmap;
			}
			return bitmap;

		}

		@Override
		protected Void doInBackground(String... params) {
			// params[0] is item.img and params[1] is the index string from getView.
			currentDownloadBitmap = returnBitmap(params[0]);
			if(currentDownloadBitmap != null)
			{
				int position = Integer.parseInt(params[1]);
				TemplateListItem album = list.get(position);
				File bitmapFile = new File(FeiMiApp.templatePath+"/"+album.name+"/album.jpg");
				// mkdir creates only the last folder, so templatePath itself must already exist
				// for the save to land.
				if(!bitmapFile.getParentFile().exists())
				{
					bitmapFile.getParentFile().mkdir();
				}
				FileUtils.savePic(currentDownloadBitmap, FeiMiApp.templatePath+"/"+album.name+"/album.jpg", Bitmap.CompressFormat.JPEG);
				Message message = new Message();
				message.what = 1;
				Bundle bundle = new Bundle();
				bundle.putString("index", params[1]); 
				bundle.putParcelable("bitmap", currentDownloadBitmap);
				message.setData(bundle);
				//发送到handler 更新UI  直接初始化UI会出错
				handler.sendMessage(message );
			}
			else
			{
				Message message = new Message();
				message.what = -1;
				Bundle bundle = new Bundle();
				bundle.putString("index", params[1]); 
				message.setData(bundle);
				//发送到handler 更新UI  直接初始化UI会出错
				handler.sendMessage(message );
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
}
