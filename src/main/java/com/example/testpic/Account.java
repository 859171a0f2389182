/*
 * Keeps one process-wide account object holding the signed-in user's profile, login type and an
 * in-memory album list, plus static helpers for unit conversion, Base64, chunked logging and
 * storage checks. The static network methods call the user endpoint through HttpRequest.sendGet,
 * parse the JSON reply and write straight into the shared instance, most importantly its id. The
 * instance methods login, synchronize, loadAccountInfo and logout hand that id to the
 * DatabaseHelper from FeiMiApp, so the id must be set by one of the network calls first.
 */
package com.example.testpic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.melmenia.feimi.FeiMiApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "UseValueOf", "CommitPrefEdits" }) 
public class Account {
	
	public static final int LOGIN_TYPE_UNLOGIN = 0;
	public static final int LOGIN_TYPE_QQ = 1;
	public static final int LOGIN_TYPE_WX = 2;
	public static final int LOGIN_TYPE_ACY = 3;
	public static final int LOGIN_TYPE_TY = 4;
	// isLogined compares against LOGIN_TYPE_UNLOGIN only, so any nonzero type, even one outside
	// the listed constants, counts as logged in.
	private int loginType = LOGIN_TYPE_UNLOGIN;
	
	public String id = null;
	private int point = 0 ;	 
	private String nickName = "new User";
	private int gender = 0;
	private String distinct = "";
	private String email = "";  
	private String phone = "";	
	private boolean albumLoaded=false;

    public String avatarURLStr="";
    public boolean didGetAlbumFromServer = false;
    public boolean didGetTemplateListFromServer = false;
	
	private ArrayList<Album> albums=new ArrayList<Album>();
	
	// Created eagerly and returned by getInstance; with the private constructor there is no second
	// instance, which is why the static network methods can fill this one directly.
	private static final Account mySelf=new Account();
	private Account(){
	}
	
	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}
	
	public void setId(String id){
		this.id=id;
	}
	
	public String getId() {
		return id;
	}
	
	public int getGender() {
		return gender;
	}
	
	public void setGender(int gender) {
		this.gender=gender;
	}
	
	public void setNickName(String value) {
		this.nickName=value;
	}
	
	public String getNickName() {
		return this.nickName;
	}
	
	public void setDistinct(String value) {
		this.distinct = value;
	}
	public String getDistinct() {
		return this.distinct;
	}
	public void setEmail(String value) {
		this.email = value;
	}
	
	public String getEmail() {
		return this.email;
	}
	
	public void setPhone (String value) {
		this.phone = value;
	}
	
	public String getPhone() {
		return this.phone;
	}
	
	// Passes false for the flag that logout passes as true; how updateAccount treats it is decided
	// in DatabaseHelper.
	public void synchronize(Context context) {
		DatabaseHelper dbhelper=FeiMiApp.getInstance(context).getDatabaseHelper();
		dbhelper.updateAccount(this.id, false);
	}
	
	public boolean loadAccountInfo(Context context) {
		DatabaseHelper dbhelper=FeiMiApp.getInstance(context).getDatabaseHelper();
		return dbhelper.getAccountDataByAccountId(this.id);
	}
	
	public int getLoginType() {
		return this.loginType;
	}
	public void setLoginType(int type) {
		loginType=type;
	}
	// The type is recorded before the database write, which is keyed by the current id.
	public void login(Context context, int type) {
		this.loginType=type;
		DatabaseHelper dbhelper=FeiMiApp.getInstance(context).getDatabaseHelper();
		dbhelper.addAccountOrUpdateByAccountId(this.id);
	}
	
	public boolean isLogined() {
		return loginType!=LOGIN_TYPE_UNLOGIN;
	}
	
	public void logout(Context context) {
		// The row update must run while id still holds the account; id is set to null further
		// down.
		DatabaseHelper dbhelper=FeiMiApp.getInstance(context).getDatabaseHelper();
		dbhelper.updateAccount(this.id, true);
		if (loginType==LOGIN_TYPE_QQ || loginType==LOGIN_TYPE_WX || loginType==LOGIN_TYPE_ACY) {
			
		}
		loginType=LOGIN_TYPE_UNLOGIN;
		
		FeiMiApp.currentWantGotoPage = -1;
		
		albumLoaded = false;
		
		this.id=null;
		this.nickName="";
		this.gender=0;
		this.distinct = "";
		this.email = "";
		this.phone = "";
		
		this.didGetAlbumFromServer = false;
		
		// A new list is assigned rather than the old one cleared, so a list obtained earlier from
		// getAlbums keeps its entries.
		albums=new ArrayList<Album>();
	}
	
	public boolean hasAlbums() {
		return albums.size()>0;
	}
	
	// An unknown id makes getAlbumById return null, remove(null) then changes nothing, and the
	// method still returns true.
	public boolean deleteAlbum(Context context,String usertempletid) {
		Album bal=getAlbumById(usertempletid);
		albums.remove(bal);
		return true;
	}
	
	public boolean addNewCreateAlbum(Context context, Album ba)
	{
		boolean bAdded = false;
		// Albums are unique by usertempletid; a new one goes to index 0 so it shows first without
		// re-sorting.
		if (getAlbumById(ba.usertempletid) == null) {
			albums.add(0,ba);
			bAdded = true;
		}
		return bAdded;
	}
	
	public void sortAlbums() {
		Collections.sort(albums, new SortByCreateTime());
	}
	
	// Newest albums first
	class SortByCreateTime implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs) {
			// An album without a date sorts after a dated one: b1 null and b2 dated gives 1, b1
			// dated and b2 null keeps -1, and two dates give b2.compareTo(b1), so the later date
			// comes first.
			int res = -1;
			Album b1 = (Album)lhs;
			Album b2 = (Album)rhs;
			if (b1.createDate == null) {
				Log.e("INVALID DATE", "invalid date:" + b1.createtime);
				res = (b2.createDate == null) ? 0 : 1;
			}
			else if (b2.createDate == null) {
				Log.e("INVALID DATE", "invalid date" + b2.createtime);
			}
			else {
				res = b2.createDate.compareTo(b1.createDate);
			}
			return res;
		}
		
	}
	
	public ArrayList<Album> getAlbums() {
		return albums;
	}
	
	// Linear scan that returns the first album whose usertempletid equals id, or null if none
	// does.
	public Album getAlbumById(String id) {
		Album ba = null;
		for (Album alb: albums) {
			if (alb.usertempletid.equals(id)) {
				ba = alb;
				break;
			}
		}
		return ba;
	}
	
	public static void longInfo(String TAG, String str) {
	    // Logs in pieces of at most 4000 characters by recursing on the rest; a 9000-character
	    // string gives 4000, 4000 and 1000.
	    if(str.length() > 4000) {
	        Log.i(TAG, str.substring(0, 4000));
	        longInfo(TAG, str.substring(4000));
	    } else
	        Log.i(TAG, str);
	}
	
	public static int dpToPx(Context activity, int dp) {
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		// Adding 0.5 before truncating rounds to the nearest pixel: 7 dp at density 1.5 gives 10.5
		// + 0.5 = 11 px.
		int px = (int) (dp * displayMetrics.density + 0.5);
		return px;
	}
	
	public static int pxToDp(Context activity, int px) {
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		// Same rounding the other way: 11 px at density 1.5 gives 7.33 + 0.5, truncated to 7 dp.
		int dp = (int)(px / displayMetrics.density + 0.5);
		return dp;
	}
	
	public static boolean hasSdcard(){
		String sdstatus=Environment.getExternalStorageState();
		// Any state other than MEDIA_MOUNTED, including a read-only mount, returns false.
		if(!sdstatus.equals(Environment.MEDIA_MOUNTED)){
			return false;
		}
		else{
			return true;
		}
	}
	
	public static Account getInstance(){
		return mySelf;
	}
	
	public static boolean loginUser(Context context,String username) throws JSONException{
		String httpUrl="http://feimi.example//api/user.php";
		//登陆用户
		String httpArg="type=login&account="+username+"&password=123456&ran="+new Random().nextInt(10000);
		boolean flag = false;
		String jsonResult = HttpRequest.sendGet(httpUrl, httpArg);
		JSONObject jj = new JSONObject(jsonResult);
		// On result "1" every profile field is copied into the singleton; getString throws
		// JSONException when a key is missing, and a non-numeric point makes parseInt throw
		// NumberFormatException.
		flag = jj.getString("result").equalsIgnoreCase("1");
		if(flag){
			getInstance().id = jj.getString("id");
			getInstance().nickName = jj.getString("username");
			getInstance().email = jj.getString("email");
			getInstance().phone = jj.getString("phone");
			getInstance().point = Integer.parseInt(jj.getString("point"));
			getInstance().gender = (jj.getString("sex").equals("1")?1:0);
			getInstance().distinct = jj.getString("city");
			getInstance().avatarURLStr = jj.getString("head");
		}
		
		return flag;
	}
	public static boolean registerUser(Context context,String username) throws JSONException{
		String httpUrl="http://feimi.example//api/user.php";
		String httpArg="type=reg&account="+username+"&password=123456";
		//注册用户
		boolean flag = false;
		String jsonResult = HttpRequest.sendGet(httpUrl,httpArg);
		JSONObject jj = new JSONObject(jsonResult);
		flag = jj.getString("result").equalsIgnoreCase("1");
		if(flag){
			// Only the id comes from the reply, read from fmsid.
			getInstance().setId(jj.getString("fmsid"));
		}
		
		return flag;
	}
	
	public static boolean isUserRegistered(Context context,String username) throws JSONException, IllegalStateException, IOException{
		//验证帐号是否已注册
		String httpUrl="http://feimi.example//api/user.php";
		String httpArg="type=check&account="+username;
		boolean isUserRegistered;
		
		String jsonResult = HttpRequest.sendGet(httpUrl, httpArg);
		JSONObject jj = new JSONObject(jsonResult);
		// result "1" means the account is still free
		boolean isUserUnregistered = jj.getString("result").equalsIgnoreCase("1");
		if(isUserUnregistered){
			isUserRegistered = false;
		}
		else{
			isUserRegistered = true;
			// Checking a taken account also sets the singleton's id from fmsid as a side effect.
			getInstance().setId(jj.getString("fmsid"));
		}
		
		return isUserRegistered;
	}
	
	public static String getBASE64(String s) {  
		String res=null;
		// getBytes uses the platform default charset, and the DEFAULT flag wraps lines and ends
		// the output with a newline.
		res=android.util.Base64.encodeToString(s.getBytes(), android.util.Base64.DEFAULT); 
		return res;  
	};

	public static String getFromBASE64(String s) {  
		String res=null;
		// A null input returns null instead of going to the decoder.
		if (s == null) return null;  
		byte[] b = android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		res=new String(b);
		return res;  
	};  
}
