/*
 * Builds a payment-result dialog entirely in code and shows it centred on screen. The constructor
 * stores the context and a Handler. init sizes the window from the screen and sets the whole view
 * tree, so it has to run before the dialog is shown with content. The tree is a title strip with a
 * logo from assets, then a scroll area holding the result text, a close button and a support-phone
 * line. The close button dismisses the dialog and posts a message to the Handler, while the back
 * key only dismisses it.
 */
package com.ty.ctr.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ty.MResource;

import java.io.IOException;
import java.io.InputStream;

public class DialogPayResult extends Dialog implements View.OnClickListener {
	private Context mContext;
	/**
	 * Receives the message posted by the close button; sendHander calls sendMessage on it
	 * unchecked, so it must be non-null.
	 */
	private Handler mHandler;
	Button  sure_btn;
	private final int titeId = 1;
	/**
	 * Gray shared by the result text and the support line.
	 */
	private final int h_color = Color.parseColor("#7a7a7a"); 
	/**
	 * Always this instance; init reaches fields and helpers through it.
	 */
	private DialogPayResult dialog;
	/**
	 * requestWindowFeature must run before any content is set, otherwise the platform throws,
	 * which is why it sits in the constructor rather than in init.
	 */
	public DialogPayResult(Context context, Handler handler) {
		super(context);
		this.mContext = context;
		this.mHandler = handler;
		dialog = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * bResult picks success or failure wording, type picks between the two success texts, and
	 * kfNum is appended to the failure text only when non-empty.
	 */
	@SuppressWarnings("deprecation")
	public void init(boolean bResult, String kfNum, int type) {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		
		// Landscape uses 60% width and portrait 90%, both with 95% height; e.g. 1920x1080
		// landscape gives 1152x1026, and 1080x1920 portrait gives 972x1824.
		if(dm.widthPixels > dm.heightPixels) {
			lp.width = (int) (dm.widthPixels * 0.6f);//横屏
			lp.height = (int)(dm.heightPixels * 0.95f);
		} else {
			lp.width =  (int) (dm.widthPixels * 0.90000004f);//竖屏
			lp.height = (int)(dm.heightPixels * 0.95f);
		}
		
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
		// Fully transparent alpha, so only mainLayout's nine-patch background is drawn.
		getWindow().setBackgroundDrawable(new ColorDrawable(0x00ffffff));
		// Outside taps are ignored; the dialog closes only through the close button or the back
		// key.
		setCanceledOnTouchOutside(false);
		
		// Main layout width equals the window width computed above; height follows the content.
		LinearLayout.LayoutParams paramsWrapContentHeight = new LinearLayout.LayoutParams(
				lp.width, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout mainLayout = new LinearLayout(mContext);
		mainLayout.setLayoutParams(paramsWrapContentHeight);
		mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
	
		mainLayout.setBackgroundDrawable(UiTools.getNinePatchDrawable(UiTools.getAssetBitmap(mContext, "kjswpic/main_bg.9.png")));
		
		//一个内容布局标题
		RelativeLayout titleView = titlebg();
		titleView.setId(MResource.getId());
		
		//一个内容布局
		ViewGroup.LayoutParams neiLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		final ScrollView scrollView = new ScrollView(mContext);
		RelativeLayout.LayoutParams ScrollLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Raw pixels, unlike the dip2px margins used below.
		ScrollLayout.topMargin = 10;
		ScrollLayout.addRule(RelativeLayout.BELOW,titeId);
		scrollView.setLayoutParams(ScrollLayout);
		LinearLayout contentLayout = new LinearLayout(mContext);
		contentLayout.setLayoutParams(neiLayout);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(contentLayout);
		
		//一个内容布局外边距
		ViewGroup.MarginLayoutParams userLP = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 10dp and 5dp converted to pixels for the current screen density.
		int margin = UiTools.dip2px(dialog.mContext, 10);
		int smallMargin = UiTools.dip2px(dialog.mContext, 5);
		userLP.setMargins(margin, margin, margin, smallMargin);
		
		//一个内容布局外边距
		ViewGroup.MarginLayoutParams appnameParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// This one params object is given to the result, button and support-line containers, so
		// changing it changes all three.
		appnameParams.setMargins(margin, smallMargin, margin, 0);	
		
		RelativeLayout.LayoutParams rsParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);		
		rsParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		rsParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		
		//内容展示
		RelativeLayout resultView = new RelativeLayout(dialog.mContext);
		resultView.setLayoutParams(appnameParams);
		contentLayout.addView(resultView);	
		
		TextView resultText = new TextView(dialog.mContext);
		// type 1 gets the per-purchase wording, and any other type gets the monthly subscription
		// wording.
		if (bResult) {
			if (type == 1) {
				resultText.setText("购买成功！感谢您使用天翼空间手机话费支付功能，您所购买的产品将立即生效，按次点播无需退订，如有疑问，可拨打客服热线4001234567或10000进行咨询。\n");
			} else {
				resultText.setText("订购成功！感谢您使用天翼空间手机话费支付功能，您所购买的产品将立即生效，业务有效期按自然月进行计算。如需退订，可拨打客服热线4001234567或10000进行退订。");
			}
		} else if(!TextUtils.isEmpty(kfNum)){
			resultText.setText("支付失败，" + kfNum);
		} else {
			resultText.setText("支付失败");
		}
		resultText.setTextColor(h_color);
		resultText.setLayoutParams(rsParams);
		resultText.setTextSize(14);
		resultView.addView(resultText);
		
		//按钮区
		RelativeLayout btnLayout = dialog.getRelativeLayout();
		// Replaces the params with the 10dp top margin that getRelativeLayout set with the shared
		// appnameParams.
		btnLayout.setLayoutParams(appnameParams);
		
		dialog.sure_btn = new Button(dialog.mContext);
		RelativeLayout.LayoutParams btnSureParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		btnSureParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		btnSureParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		
		dialog.sure_btn.setLayoutParams(btnSureParams);
		dialog.sure_btn.setText("关闭");
		dialog.sure_btn.setTextColor(Color.WHITE);
		dialog.sure_btn.setOnClickListener(dialog);
		
		// The pressed state is added first because the first matching entry wins, and the empty
		// state set matches every state.
		StateListDrawable listDraw = new StateListDrawable();
		Drawable ok_normal = UiTools.getNinePatchDrawable(UiTools.getAssetBitmap(dialog.mContext, "kjswpic/btn_n.9.png"));
		Drawable pressedDrawable = UiTools.getNinePatchDrawable(UiTools.getAssetBitmap(dialog.mContext, "kjswpic/btn_p.9.png"));
		listDraw.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
		listDraw.addState(new int[]{}, ok_normal);
		dialog.sure_btn.setBackgroundDrawable(listDraw);
		
		btnLayout.addView(dialog.sure_btn);
		contentLayout.addView(btnLayout);
		
		RelativeLayout gfNumLayout = dialog.getRelativeLayout();
		gfNumLayout.setLayoutParams(appnameParams);

		RelativeLayout.LayoutParams gfNumParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		gfNumParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		gfNumParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		
		TextView gfNumView = new TextView(dialog.mContext);
		gfNumView.setText("客服电话：4001234567");
		gfNumView.setTextColor(h_color);
		gfNumView.setTextSize(12);
		gfNumView.setLayoutParams(gfNumParams);
		gfNumLayout.addView(gfNumView);
		contentLayout.addView(gfNumLayout);
		
		// Empty container whose only effect is a 10dp top margin at the end of the content.
		LinearLayout kbLayout  = dialog.getLinearLayout();
		contentLayout.addView(kbLayout);
		
		// Title first, then the scroll area, stacked in the vertical main layout.
		mainLayout.addView(titleView);
		mainLayout.addView(scrollView);
		setContentView(mainLayout, paramsWrapContentHeight);
	}

	/**
	 * Title strip of fixed 59dp height with a nine-patch background from assets and a 102x41dp
	 * logo centred in it.
	 */
	private RelativeLayout titlebg() {
		//标题背景区
		RelativeLayout titleLayout = new RelativeLayout(mContext);
		titleLayout.setBackgroundDrawable(UiTools.getNinePatchDrawable(UiTools.getAssetBitmap(mContext, "kjswpic/titlebg.9.png")));
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, UiTools.dip2px(mContext, 59));
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		
		ImageView logoImg = new ImageView(mContext);
		RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(
				UiTools.dip2px(mContext, 102), UiTools.dip2px(mContext, 41));
		logoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		logoLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		logoLayoutParams.leftMargin = 10;
		logoImg.setImageBitmap(UiTools.getAssetBitmap(mContext, "kjswpic/logo.png"));
		logoImg.setLayoutParams(logoLayoutParams);
		
		titleLayout.addView(logoImg);
		titleLayout.setLayoutParams(titleParams);
		
		return titleLayout;
	}
	 
	 /**
	  * Wrap-content RelativeLayout with a 10dp top margin and vertically centred children.
	  */
	 private RelativeLayout getRelativeLayout() {
			RelativeLayout lLayout = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
			lParams.setMargins(0, UiTools.dip2px(mContext, 10), 0, 0);
			lLayout.setLayoutParams(lParams);
			lLayout.setGravity(Gravity.CENTER_VERTICAL);
			return lLayout;
		}
	 
	 /**
	  * LinearLayout counterpart of getRelativeLayout, with the same size and margin.
	  */
	 private LinearLayout getLinearLayout() {
			LinearLayout lLayout = new LinearLayout(mContext);
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lParams.setMargins(0, UiTools.dip2px(mContext, 10), 0, 0);
			lLayout.setLayoutParams(lParams);
			lLayout.setGravity(Gravity.CENTER_VERTICAL);
			return lLayout;
		}
	    
	 /**
	  * Back dismisses on both key down and key up and still passes the event on; unlike the close
	  * button, it posts nothing to the Handler.
	  */
	 @Override
	 public boolean dispatchKeyEvent(KeyEvent event) {
		 if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			 this.dismiss();
		 }
		 return super.dispatchKeyEvent(event);
	 }
	 
	/**
	 * Decodes an image from the class's resources; try-with-resources closes the stream, and an
	 * IOException returns null.
	 */
	protected Bitmap getBitmapByResourceName(String _rname) {
		 try (InputStream inputStream = getClass().getResourceAsStream(_rname)) {
			 return BitmapFactory.decodeStream(inputStream);
		 } catch (IOException e) {
			 return null;
		 }
	 }
	 
	 /**
	  * Builds a message whose what is flag and whose obj is set to sData only when non-null, then
	  * posts it to handler.
	  */
	 private void sendHander(Handler handler,String sData,int flag){
			Message toMain = new Message();
			if (sData!= null) {
				toMain.obj = sData;
			}
			toMain.what = flag;
			handler.sendMessage(toMain);
		}

	/**
	 * Only the close button is handled; it dismisses first, then posts code 7 with an empty string
	 * to mHandler.
	 */
	@Override
	public void onClick(View view) {
		if (view == sure_btn){
			dismiss();
			// 通知结果对话框已关闭
			sendHander(mHandler,"",7);
		}
	}
}
