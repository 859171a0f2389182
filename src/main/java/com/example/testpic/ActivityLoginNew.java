/*
 * Signs a user in with a username and password. login checks the fields, shows a progress dialog
 * that cannot be cancelled, and starts a background task that sends a GET request and parses the
 * XML reply. The task reads result's flag and msg, then on success takes data's userId, registers
 * it locally if needed, logs it in through Account, and posts message 1 to the handler. Each
 * handled failure posts message -1 with a tip instead. The handler runs on the main thread, shows
 * a toast and dismisses the dialog, and jumpPage then picks the next screen from
 * FeiMiApp.currentWantGotoPage.
 */
package com.example.testpic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melmenia.feimi.FeiMiApp;
import com.melmenia.feimi.R;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ActivityLoginNew extends Activity
{
	/**
	 * Created anew by each login call and dismissed by the handler on message 1 or -1; it stays
	 * null until the first login attempt.
	 */
	private Dialog dialog=null;
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports the resume to the analytics agent; it is paired with the pause report in
		// onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@SuppressLint("NewApi") 
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_new);
		
		ImageView bgImageView=(ImageView)findViewById(R.id.sec_bg);
		// The background bitmap comes from the shared app object, not from the layout.
		Bitmap bgbitmap=FeiMiApp.getInstance(this).getBgBitmap();
		bgImageView.setImageBitmap(bgbitmap);
		
		// Stores this activity in a static field of the app class.
		FeiMiApp.currentActivity=this;
	}
	
	public void backBtClicked(View v)
	{
		Intent intent=new Intent();
		// With FLAG_ACTIVITY_CLEAR_TOP, if the quick-login screen is already in the back stack,
		// the activities above it are removed and it is brought forward instead of stacking a new
		// copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, ActivityQuickLogin.class);
		startActivity(intent);
	}
	
	public void login(View v)
	{
		EditText username_edit=(EditText)findViewById(R.id.input_user);
		EditText password_edit=(EditText)findViewById(R.id.input_psw);
		String username=username_edit.getText().toString();
		String password=password_edit.getText().toString();
		
		// An empty field ends the attempt here with a toast, before any dialog or request is made.
		if(username==null || username.length()<=0)
		{
			Toast.makeText(this,"请输入用户名",Toast.LENGTH_LONG).show();
			return;
		}
		if(password==null || password.length()<=0)
		{
			Toast.makeText(this,"请输入密码",Toast.LENGTH_LONG).show();
			return;
		}
		
		LinearLayout winView = (LinearLayout) getLayoutInflater().inflate(R.layout.login_progress_dialog, null); 
  	    // Neither the back key nor an outside touch can close the dialog, so it stays up until the
  	    // handler dismisses it.
  	    dialog= new Dialog(this,R.style.myDialogTheme);
  		dialog.setContentView(winView);
  		dialog.setCanceledOnTouchOutside(false);
  		dialog.setCancelable(false);
  		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
  		{
  			@Override
			public void onDismiss(DialogInterface dialog)
  			{

  			}	
  		});
  		
 		dialog.show();
 		
		LoginACYTask task=new LoginACYTask();
		// Uri.encode percent-encodes both values, so an & or = in a password cannot split the
		// query; for example "a&b" is sent as "a%26b".
		task.execute(new String[]{"ua="+Uri.encode(username)+"&upwd="+Uri.encode(password)});
	}
	
	/**
	 * Runs the request and parsing off the main thread; results reach the screen only through
	 * handler messages, so the task returns nothing.
	 */
	private class LoginACYTask extends AsyncTask<String, Void, Void>
	{

		@Override
		protected Void doInBackground(String... params)
		{
			String sr=HttpRequest.sendGet("http://photo.189.cn/api/login/simpleLoginFormobile.do", params[0]);
			
			System.out.println("sr=="+sr);
			
			// This default is shown on failures that happen before a msg element is read, such as
			// a parse error.
			String message="登录失败";
			boolean loginSuccessed=false;
			boolean logined=false;
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// the response comes from the network, so entity references are not expanded
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				try
				{
					// The reply text is turned into UTF-8 bytes so the DOM parser can read it as a
					// stream.
					InputStream in_withcode = new ByteArrayInputStream(sr.getBytes("UTF-8"));  
			        Element root = builder.parse(in_withcode).getDocumentElement();
			      
			        // Only the first result element is used. If it is absent, item(0) returns null
			        // and the next line throws a NullPointerException, which the outer catch
			        // treats as a failure.
			        NodeList items = root.getElementsByTagName("result");
			        Element resultNode=(Element)items.item(0);
			        NodeList childsNodes=resultNode.getChildNodes();
			        for(int j=0;j<childsNodes.getLength();j++)
			        {
			        	Node node = childsNodes.item(j);
			        	 // Only element children are compared by name; text and whitespace nodes
			        	 // between tags are skipped.
			        	 if(node.getNodeType() == Node.ELEMENT_NODE)
			        	 {
			        		 Element childNode= (Element)node;
			        		 if ("flag".equals(childNode.getNodeName()))
			        		 {
			        			
			        			 String flag=childNode.getFirstChild().getNodeValue();
			        			 // The comparison ignores case, so "TRUE" also counts as success.
			        			 if(flag.equalsIgnoreCase("true"))
			        			 {
			        				 loginSuccessed=true;
			        			 }
			        		 }
			        		 if ("msg".equals(childNode.getNodeName()))
			        		 {
			        			 message = (childNode.getFirstChild().getNodeValue());
			        		 }
			        	 }
			        }
			       
			        if(loginSuccessed==false)
			        {
			        	handleLoginFailed(message);
			        	return null;
			        }
			       
			        // The user section is read only after the success flag has been seen.
			        items = root.getElementsByTagName("data");
			        Element resultNode1=(Element)items.item(0);
			        childsNodes=resultNode1.getChildNodes();
			        for(int j=0;j<childsNodes.getLength();j++)
			        {
			        	Node node = childsNodes.item(j);
			        	 if(node.getNodeType() == Node.ELEMENT_NODE)
			        	 {
			        		 Element childNode= (Element)node;
			        		 // userId，uId获取
			        		 if ("userId".equals(childNode.getNodeName()))
			        		 {
			        			 String userId=(childNode.getFirstChild().getNodeValue());
			        			 // A userId that is already known locally is logged in directly; a
			        			 // new one is registered first. If registration fails, the attempt
			        			 // ends as a failure.
			        			 if(Account.isUserRegistered(ActivityLoginNew.this, userId)==true)
				  				{
				  					logined=Account.loginUser(ActivityLoginNew.this,userId);
				  				}
				  				else if(Account.registerUser(ActivityLoginNew.this, userId)==true)
				  				{
				  					logined=Account.loginUser(ActivityLoginNew.this, userId);
				  				}
			        			 else
			        			 {
			        				handleLoginFailed(message);
			        				return null;
			        			 }
			        			 
			        			 if(logined==true)
			        			 {
			        				 // The session is marked with the ACY login type before the
			        				 // success message is posted.
			        				 Account.getInstance().login(ActivityLoginNew.this, Account.LOGIN_TYPE_ACY);
			        					
			        				 // Message 1 makes the handler show the success toast and
			        				 // dismiss the dialog on the main thread.
			        				 Message message1 = handler.obtainMessage();
			    					 message1.what = 1;
			    					 message1.sendToTarget();
			    					 
			    					 // Called from the background thread, after the success
			    					 // message is queued.
			    					 jumpPage();
			        				 
			        			 }
			        			 else
			        			 {
			        				handleLoginFailed(message); 
			        			 }
			        		 }
			        		 else if ("uId".equals(childNode.getNodeName()))
			        		 {
			        			 childNode.getFirstChild().getNodeValue();
			        		 }
			        	 }
			        }
				}
				catch (SAXException e)
				{
					e.printStackTrace();
					handleLoginFailed(message);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					handleLoginFailed(message);
				}
		        
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
				handleLoginFailed(message);
			}
			catch (IllegalStateException | NullPointerException e)
			{
				e.printStackTrace();
				handleLoginFailed(message);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				handleLoginFailed(message);
			}
			
			return null;
		}
		 
	}
	
	
	/**
	 * Created in a field initializer, so it is bound to the thread that builds the activity and
	 * its handleMessage runs there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 登录成功
			{ 
				Toast toast1=Toast.makeText(ActivityLoginNew.this, "登录成功", Toast.LENGTH_SHORT);  
				toast1.show();
				
				dialog.dismiss();
				
			}
				break;
			case -1:
			{ 
				// The tip is read from the bundle that handleLoginFailed fills under the "tip"
				// key.
				String tip= msg.getData().getString("tip"); 
				Toast  toast= Toast.makeText(ActivityLoginNew.this, tip, Toast.LENGTH_SHORT);  
				toast.show();
				
				dialog.dismiss();
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns to the quick-login screen and finishes this activity; the method
		// returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK){
		
			Intent intent=new Intent();
			intent.setClass(ActivityLoginNew.this, ActivityQuickLogin.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		return false;
	}
	
	/**
	 * Called from the background task; it packs the tip into a bundle and sends message -1 so the
	 * main-thread handler can show it.
	 */
	private void handleLoginFailed(String tip)
	{ 
		Message message = handler.obtainMessage();
		message.what = -1;
		Bundle bundle=new Bundle();
		bundle.putString("tip", tip);
		message.setData(bundle);
		message.sendToTarget();
	}
	
	public void jumpPage()
	{
		// A value of 0 opens the photo album, 1 opens produce and 2 opens settings; any other
		// value starts nothing and leaves this activity open.
		if(FeiMiApp.currentWantGotoPage == 0)
		{
			Intent intent=new Intent();
			intent.setClass(ActivityLoginNew.this, ActivityPhotoAlbum.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		else if(FeiMiApp.currentWantGotoPage == 2)
		{
			Intent intent=new Intent();
			intent.setClass(ActivityLoginNew.this, ActivitySetting.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		else if(FeiMiApp.currentWantGotoPage == 1)
		{
			Intent intent=new Intent();
			intent.setClass(ActivityLoginNew.this, ActivityProduce.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
	
}
