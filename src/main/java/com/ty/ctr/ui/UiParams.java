/*
 * Shared, mutable state for the payment screens, kept in a single lazily created instance reached
 * through getInstance. Every field is a plain getter and setter pair with no validation. Only
 * getInstance is synchronized, so reads and writes of fields from different threads are not
 * coordinated. Values stay in place between payments until a setter overwrites them.
 */
package com.ty.ctr.ui;

import android.graphics.Bitmap;

public class UiParams {
    private String mApName;
    private String mAppName;
    private String mChargeName;
    private int mPrice;
    private String mCsPhone;
    // 设置当前计费点的方式
    private int mPayType = -1;
    
    //是否可编辑
    private boolean bEdit = true;
    //是否二次确认对话框
    private boolean bSecondDilog = false;
    //是否付款成功
    private boolean bResult = false;
    //是否获取验证码
    private boolean bGetCode = false;
    //用户手机号码
    private String userPhone;
    //验证码
    private String vCode;
    //购买类型
	private int type = 1;
    //按钮状态(二次确认点击了哪个按钮
	private int reconfirm = 0;
	
    /**
     * The setter stores the caller's Bitmap reference, so changes to that Bitmap elsewhere show up
     * here.
     */
    private Bitmap codeBitmap;
    
    /**
     * Sole instance, created on the first getInstance call and then held by this static reference.
     */
    private static UiParams mUiParams;
    /**
     * Synchronized so that concurrent first calls create only one instance; the getters and
     * setters themselves are unsynchronized.
     */
    public static synchronized UiParams getInstance(){
    	if (mUiParams == null) {
    		mUiParams =  new UiParams();
    	}
    	return mUiParams;
    }
    
	public String getmApName() {
		return mApName;
	}
	public void setmApName(String mApName) {
		this.mApName = mApName;
	}
	public String getmAppName() {
		return mAppName;
	}
	public void setmAppName(String mAppName) {
		this.mAppName = mAppName;
	}
	public String getmChargeName() {
		return mChargeName;
	}
	public void setmChargeName(String mChargeName) {
		this.mChargeName = mChargeName;
	}
	public int getmPrice() {
		return mPrice;
	}
	public void setmPrice(int mPrice) {
		this.mPrice = mPrice;
	}
	public String getmCsPhone() {
		return mCsPhone;
	}
	public void setmCsPhone(String mCsPhone) {
		this.mCsPhone = mCsPhone;
	}
	public int getmPayType() {
		return mPayType;
	}
	/**
	 * The pay type starts at -1 until this setter is called.
	 */
	public void setmPayType(int mPayType) {
		this.mPayType = mPayType;
	}
	public boolean isbEdit() {
		return bEdit;
	}
	/**
	 * Starts true, so editing is enabled by default.
	 */
	public void setbEdit(boolean bEdit) {
		this.bEdit = bEdit;
	}
	public String getvCode() {
		return vCode;
	}
	public void setvCode(String vCode) {
		this.vCode = vCode;
	}
	public boolean isbResult() {
		return bResult;
	}
	public void setbResult(boolean bResult) {
		this.bResult = bResult;
	}
	public boolean isbSecondDilog() {
		return bSecondDilog;
	}
	public void setbSecondDilog(boolean bSecondDilog) {
		this.bSecondDilog = bSecondDilog;
	}
	public boolean isbGetCode() {
		return bGetCode;
	}
	public void setbGetCode(boolean bGetCode) {
		this.bGetCode = bGetCode;
	}
	public String getUserPhone() {
		return userPhone;
	}
	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}
	public int getType() {
		return type;
	}
	/**
	 * Starts at 1 until set.
	 */
	public void setType(int type) {
		this.type = type;
	}
	public int getReconfirm() {
		return reconfirm;
	}
	/**
	 * Starts at 0 until set.
	 */
	public void setReconfirm(int reconfirm) {
		this.reconfirm = reconfirm;
	}
	public Bitmap getCodeBitmap() {
		return codeBitmap;
	}
	public void setCodeBitmap(Bitmap codeBitmap) {
		this.codeBitmap = codeBitmap;
	}
    
    
    
}
