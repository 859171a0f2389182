/*
 * Builds a payment confirmation dialog entirely in code from the values in a UiParams object, and
 * reports the user's choice back through a Handler. The caller passes a Context and Handler to the
 * constructor, then calls init. init sizes the window and lays out a title bar, a scrollable list
 * of label/value rows, any phone or code inputs the pay type asks for, a confirm button and footer
 * notes. Clicks reach onClick, which validates input by the same pay type and posts a Message
 * whose what is 6014, 4 or 5. The Message carries the phone number, the entered code or an empty
 * string. Views built in init are stored in fields shared with onClick and the setters, so those
 * only affect views after init has run.
 */
package com.ty.ctr.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ty.MResource;
import com.ty.TyPreferences;
import com.ty.ctr.tools.Tools;

import java.io.IOException;
import java.io.InputStream;

/**
 * The dialog is its own click listener: both sure_btn and close_btn route to onClick, which tells
 * them apart by comparing references.
 */
public class DialogSecondConfirm extends Dialog implements View.OnClickListener{

	private Context mContext;
	/**
	 * Refers to this same dialog; init and the row builders read self.mContext, which is the same
	 * Context as mContext.
	 */
	DialogSecondConfirm self; 
	private Handler mHandler;
	/**
	 * Assigned only by init. onClick reads it without a null check, which holds because the
	 * buttons that trigger onClick are themselves created inside init after this assignment.
	 */
	UiParams mUiParams;
	/**
	 * The code field, created by inputBg for pay type 2 or by inputTxBg for pay type 6. It stays
	 * null for any other pay type, which is why setEditTextHint guards against null.
	 */
	private EditText mEditText;
	
	
	/**
	 * Created in init, so setSureBtnText called before init has no effect.
	 */
	Button sure_btn;
	
	EditText mPhoneEditText;
	
	/**
	 * Starts null, so the code fields open empty and show their hint. onClick stores the typed
	 * code here before showing the second confirmation so that the alert's positive-button
	 * callback can still send it after this dialog is dismissed.
	 */
	private String mVcode = null;
	
	/**
	 * Filled from UiParams in init to prefill the phone field, then overwritten in onClick with
	 * whatever the user typed.
	 */
	private String mPhone = null;
	
	private TextView text_apid,text_apnum,text_appid,text_charge;
	
	private final int h_color = Color.parseColor("#7a7a7a");	//固定显示的文字颜色
	
	private final int n_color = Color.parseColor("#00baff");	//变化的文字颜色

	Button close_btn;
	
	/**
	 * requestWindowFeature must run before any content is set, so it is called here rather than in
	 * init, which ends with setContentView.
	 */
	public DialogSecondConfirm(Context context, Handler handler) {
		super(context);

		mContext = context;
		mHandler = handler;
		self = this ;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	public void setSureBtnText(String what) {
		if ( null != sure_btn) {
			sure_btn.setText(what);
		}
	}
	
	public void setEditTextHint(String what) {
		if ( null != mEditText) {
			mEditText.setHint(what);
		}
	}
	
	/**
	 * Builds the whole view tree and installs it. A null argument leaves the dialog with no
	 * content at all. A second call rebuilds everything and reassigns every view field, so onClick
	 * then works against the newest views only.
	 */
	public void init(UiParams data) {
		if ( null != data ) {

			mUiParams = data;
			
			String name = null;
			
			mPhone = mUiParams.getUserPhone();

			long tPrice;
			
			// The price is rounded to a whole number, then divided by 100.0 for display. For
			// example, 150 becomes "1.5", and 199.6 rounds to 200 and becomes "2.0"; concatenating
			// a double always keeps at least one decimal place.
			tPrice = Math.round(mUiParams.getmPrice());
			
			String nPrice = (tPrice / 100.0) + "";
			
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			
			
			WindowManager.LayoutParams lp;

			lp = getWindow().getAttributes();
			
			// Landscape screens get 60% of the width and portrait screens 90%, both with 95% of
			// the height. A 1920x1080 landscape screen gives a 1152x1026 window, and a 1080x1920
			// portrait screen gives 972x1824.
			if ( dm.widthPixels > dm.heightPixels ) {
				lp.width = (int) (dm.widthPixels * 0.6f);
				lp.height = (int) (dm.heightPixels * 0.95f);
			} else {
				lp.width = (int) (dm.widthPixels * 0.90000004f);
				lp.height = (int) (dm.heightPixels * 0.95f);	
			}
			
	
			lp.gravity = Gravity.CENTER;

			getWindow().setAttributes(lp);

			// The literal 0xffffff has a zero alpha byte, so the window background is transparent
			// and only the nine-patch drawn on mainLayout is visible.
			getWindow().setBackgroundDrawable(new ColorDrawable(0xffffff));

			// Touching outside does not cancel; the dialog closes only through its buttons or the
			// back key.
			setCanceledOnTouchOutside(false);

			// mainLayout reuses the window width computed above, so the content is exactly as wide
			// as the window.
			LinearLayout.LayoutParams paramsWrapContentHeight = new LinearLayout.LayoutParams(
					lp.width,
					LinearLayout.LayoutParams.WRAP_CONTENT);
	
			LinearLayout mainLayout = new LinearLayout(mContext);
			
			mainLayout.setLayoutParams( paramsWrapContentHeight );
			
			mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			
			mainLayout.setBackgroundDrawable(UiTools.getNinePatchDrawable(UiTools.getAssetBitmap(mContext, "kjswpic/main_bg.9.png")));
			
			RelativeLayout titleView = titlebg();
			
			// The title bar needs an id so that the scroll view's BELOW rule can refer to it.
			titleView.setId(MResource.getId());
			
			//neiLayout 主内容层
			LinearLayout.LayoutParams neiLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			ScrollView scrollView = new ScrollView(mContext);

			RelativeLayout.LayoutParams ScrollLayout = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			// This margin is in raw pixels; the other margins in the rows go through dip2px.
			ScrollLayout.topMargin = 10;
			
			ScrollLayout.addRule(RelativeLayout.BELOW , titleView.getId());
			
			scrollView.setLayoutParams(ScrollLayout);

			LinearLayout contentLayout = new LinearLayout(mContext);

			contentLayout.setLayoutParams(neiLayout);

			contentLayout.setOrientation(LinearLayout.VERTICAL);

			scrollView.addView(contentLayout);
			
			
			LinearLayout greetingLayout = new LinearLayout(self.mContext);
			
			greetingLayout.setOrientation(LinearLayout.VERTICAL);
			
			contentLayout.addView(greetingLayout);
			
			LinearLayout.MarginLayoutParams greetingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			// left_Margin (10dp) is used for both sides and for the greeting's top edge;
			// top_Margin (5dp) sets the gap below the greeting and above each row.
			int left_Margin = UiTools.dip2px(self.mContext, 10);
			
			int top_Margin = UiTools.dip2px(self.mContext, 5);
			
			greetingParams.setMargins(left_Margin, left_Margin, left_Margin, top_Margin);
			
			TextView text_label = new TextView(self.mContext);
			
			text_label.setText("尊敬的天翼空间用户：");
			
			text_label.setTextColor(h_color);
			
			text_label.setLayoutParams(greetingParams);
			
			text_label.setTextSize(14f);
			
			greetingLayout.addView(text_label);
			
			// This single LayoutParams instance is assigned to every row below, replacing the
			// params getRelativeLayout set. All rows therefore share 10dp side margins and a 5dp
			// top margin, and editing it for one row changes them all.
			LinearLayout.MarginLayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			rowParams.setMargins(left_Margin,top_Margin,left_Margin, 0);
			
			// Each info row is a RelativeLayout holding a grey label pinned top-left and a blue
			// value placed RIGHT_OF that label. The label must receive its id before the value's
			// rule is built.
			RelativeLayout rowLayout = self.getRelativeLayout();
			
			rowLayout.setLayoutParams(rowParams);
			
			RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			
			labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			
			text_label = new TextView(self.mContext);
			
			text_label.setId(MResource.getId());
			
			text_label.setText("您即将购买：");
			
			text_label.setTextColor(h_color);
			
			text_label.setTextSize(14f);
			
			text_label.setLayoutParams(labelParams);
			//动态改变的业务名称
			
			if(mUiParams.getType()==2){
				// Type 2 appends a per-month suffix and any other type a per-use suffix. For
				// example, charge name X with price 150 becomes "X，价格1.5元/月" for type 2.
				name = mUiParams.getmChargeName()+"，价格" + nPrice + "元/月";
			}else{
				name = mUiParams.getmChargeName()+"，价格" + nPrice + "元/次";
			}
			
			
			
			RelativeLayout.LayoutParams params  = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			params.addRule(RelativeLayout.RIGHT_OF, text_label.getId());
			
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			
			text_charge = new TextView(self.mContext);			

			// text_charge, text_appid, text_apid and text_apnum are kept as fields, but only init
			// writes to them in this class.
			text_charge.setText((name));

			text_charge.setTextColor(n_color);

			text_charge.setTextSize(14f);

			text_charge.setLayoutParams(params);
			
			rowLayout.addView(text_label);
			
			rowLayout.addView(text_charge);
			
			contentLayout.addView(rowLayout);
			
			//设置应用名称；
			rowLayout = self.getRelativeLayout();
			
			rowLayout.setLayoutParams(rowParams);
			
			labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			
			labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			
			text_label = new TextView(self.mContext);
			
			text_label.setId(MResource.getId());
			
			text_label.setTextColor(h_color);
			
			text_label.setText("应用名称：");
			
			text_label.setTextSize(14f);
			
			text_label.setLayoutParams(labelParams);
			//动态改变的应用名称
			
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			params.addRule(RelativeLayout.RIGHT_OF, text_label.getId());
			
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			
			text_appid = new TextView(self.mContext);

			text_appid.setText(mUiParams.getmAppName());

			text_appid.setTextColor(n_color);

			text_appid.setTextSize(14f);

			text_appid.setLayoutParams(params);
			
			rowLayout.addView(text_label);
			
			rowLayout.addView(text_appid);
			
			contentLayout.addView(rowLayout);
			
			
			//应用提供商；
			rowLayout = self.getRelativeLayout();
			
			rowLayout.setLayoutParams(rowParams);
			
			labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			
			labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			
			TextView ap_name = new TextView(self.mContext);
			
			ap_name.setId(MResource.getId());
			
			ap_name.setTextColor(h_color);
			
			ap_name.setText("应用提供商：");
			
			ap_name.setTextSize(14f);
			
			ap_name.setLayoutParams(labelParams);
			//动态改变的应用提供商
			
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			params.addRule(RelativeLayout.RIGHT_OF, ap_name.getId());
			
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			
			text_apid = new TextView(self.mContext);
			
			text_apid.setText(mUiParams.getmApName());
			
			text_apid.setTextColor(n_color);
			
			text_apid.setTextSize(14f);
			
			text_apid.setLayoutParams(params);
			
			rowLayout.addView(ap_name);
			
			rowLayout.addView(text_apid);
			
			contentLayout.addView(rowLayout);
			
			
			rowLayout = self.getRelativeLayout();
			
			rowLayout.setLayoutParams(rowParams);
			
			labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			
			labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			
			text_label = new TextView(self.mContext);
			
			text_label.setId(MResource.getId());
			
			text_label.setTextColor(h_color);
			
			text_label.setText("提供商联系方式：");
			
			text_label.setTextSize(14f);
			
			text_label.setLayoutParams(labelParams);
			//动态改变的联系客服电话
			
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			params.addRule(RelativeLayout.RIGHT_OF, text_label.getId());
			
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			
			text_apnum = new TextView(self.mContext);

			// An empty service phone is replaced with a fixed number inside the UiParams object
			// itself, so any later reader of getmCsPhone also sees the replacement.
			if(TextUtils.isEmpty(mUiParams.getmCsPhone())) {
				mUiParams.setmCsPhone("4000000000");
			}
			
			text_apnum.setText(mUiParams.getmCsPhone());
			
			text_apnum.setTextColor(n_color);
			
			text_apnum.setTextSize(14f);
			
			text_apnum.setLayoutParams(params);
			
			rowLayout.addView(text_label);
			
			rowLayout.addView(text_apnum);
			
			contentLayout.addView(rowLayout);
			
			
			//输入框
			
			if ( 2 == mUiParams.getmPayType() ) {
				// Pay type 2 adds the phone row and then the code row. bEdit is forced true first,
				// so both fields are enabled and show their input hints.
				mUiParams.setbEdit(true);
				
				//手机编辑框，
				
				RelativeLayout inputView2 = phoneBg(mUiParams.isbEdit(),mPhone);
				
				inputView2.setLayoutParams(rowParams);
				
				contentLayout.addView(inputView2);
				
				//验证码编辑框
				
				RelativeLayout inputView = inputBg(mUiParams.isbEdit(),mVcode);
				
				inputView.setLayoutParams(rowParams);
							
				contentLayout.addView(inputView);
				
			}
			
			if ( 6 == mUiParams.getmPayType() ) {
				// Pay type 6 adds only a code row whose icon is the UiParams code bitmap. Any
				// other pay type adds no input, leaving mEditText and mPhoneEditText null.
				mUiParams.setbEdit(true);
				
				RelativeLayout inputView = inputTxBg(mUiParams.isbEdit(),mVcode);
				
				inputView.setLayoutParams(rowParams);
							
				contentLayout.addView(inputView);
				
			}
			
			
			
			//按钮
			sure_btn = new Button(self.mContext);
			
			RelativeLayout.LayoutParams btn_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			btn_layout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			
			btn_layout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			
			sure_btn.setLayoutParams(btn_layout);
			
			// Only pay type 2 with bGetCode set shows the request-code label. onClick branches on
			// the same two values, so the label always matches the action the button takes.
			if (2 == mUiParams.getmPayType() && mUiParams.isbGetCode()) {
				sure_btn.setText("获取验证码");
			} else {
				sure_btn.setText("确认支付");
			}
			sure_btn.setTextColor(Color.WHITE);
			
			sure_btn.setOnClickListener(self);
			
			
			// The pressed entry is added before the empty state set because StateListDrawable uses
			// the first match, and an empty set matches every state.
			StateListDrawable listDraw =  new StateListDrawable();
			
			Drawable ok_normal = UiTools.getNinePatchDrawable(UiTools.getAssetBitmap(self.mContext, "kjswpic/btn_n.9.png"));
			
			Drawable pressDrawable = UiTools.getNinePatchDrawable(UiTools.getAssetBitmap(self.mContext, "kjswpic/btn_p.9.png"));
			
			listDraw.addState(new int[] {android.R.attr.state_pressed }, pressDrawable);
			
			listDraw.addState(new int[] {}, ok_normal);
			
			sure_btn.setBackgroundDrawable(listDraw);

			
			// The button sits in its own row container with the shared rowParams margins.
			rowLayout = self.getRelativeLayout();
			
			rowLayout.setLayoutParams(rowParams);
			
			rowLayout.addView(sure_btn);
			
			contentLayout.addView(rowLayout);
		
			
			//说明
			rowLayout = self.getRelativeLayout();
		
			rowLayout.setLayoutParams(rowParams);
			
			labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			
			labelParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			
			text_label = new TextView(self.mContext);
			
			text_label.setText("通讯费由运营商代收。");
			
			text_label.setTextColor(h_color);
			
			text_label.setTextSize(12f);
			
			text_label.setLayoutParams(labelParams);
			
			rowLayout.addView(text_label);
			
			contentLayout.addView(rowLayout);
			
			rowLayout = self.getRelativeLayout();
			
			rowLayout.setLayoutParams(rowParams);
			
			labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			
			labelParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			
			text_label = new TextView(self.mContext);
			
			text_label.setText("客服电话：4000000000");
			
			text_label.setTextColor(h_color);
			
			text_label.setTextSize(12f);
			
			text_label.setLayoutParams(labelParams);
			
			rowLayout.addView(text_label);
			
			contentLayout.addView(rowLayout);
			
			// An empty container with a 10dp top margin leaves space beneath the last footer line.
			LinearLayout spacerLayout = self.getLinearLayout();
			
			contentLayout.addView(spacerLayout);

			mainLayout.addView(titleView);
			
			mainLayout.addView(scrollView);			

			// Nothing built above is visible until this call; the window size was already fixed
			// through lp earlier in init.
			setContentView(mainLayout, paramsWrapContentHeight);
		}
	}
	
	/**
	 * Builds a row with a phone icon and the phone number field in a 38x37dp icon slot. With a
	 * stored mPhone, the field is prefilled and the cursor moved to the end; without one, the hint
	 * depends on eable.
	 */
	private RelativeLayout phoneBg(boolean eable,String vcode) {
		
		RelativeLayout inputLayout = new RelativeLayout(mContext);
		
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				UiTools.dip2px(mContext, 38),UiTools.dip2px(mContext, 37));
		
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		
		ImageView iconCode = new ImageView(self.mContext);
		
		iconCode.setImageBitmap(UiTools.getAssetBitmap(mContext, "kjswpic/phone.png"));
		
		iconCode.setLayoutParams(iconParams);
		
		iconCode.setId(MResource.getId());
		
		RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, UiTools.dip2px(mContext, 37));
		
		inputParams.addRule(RelativeLayout.RIGHT_OF, iconCode.getId());
		
		inputParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			
		mPhoneEditText = new EditText(mContext);
		
		mPhoneEditText.setBackgroundDrawable(UiTools.getNinePatchDrawable(UiTools.getAssetBitmap(mContext, "kjswpic/input.9.png")));
		
		mPhoneEditText.setTextColor(Color.parseColor("#9f9f9f"));
		
		mPhoneEditText.setInputType(EditorInfo.TYPE_CLASS_PHONE);
		
		mPhoneEditText.setTextSize(14f);
		
		// The 11-character cap matches the exact length isTelecommPhoneNumber requires, so longer
		// input is blocked while typing rather than rejected on click.
		InputFilter[] inputFilters = new InputFilter[]{new InputFilter.LengthFilter(11)};
		mPhoneEditText.setFilters(inputFilters);
		
		if (TextUtils.isEmpty(mPhone)) {
			if ( eable ) 
			mPhoneEditText.setHint("请输入电信手机号码,获取验证码");
			else{
				mPhoneEditText.setHint("验证码获取中");
			}
		} else {
			mPhoneEditText.setText(mPhone);
			mPhoneEditText.setSelection(mPhone.length());
		}
		// Enabled state is applied after the text, so a prefilled number still shows even in a
		// disabled field.
		mPhoneEditText.setEnabled(eable);
		
		mPhoneEditText.setLayoutParams(inputParams);
		
		inputLayout.addView(iconCode);

		inputLayout.addView(mPhoneEditText);
		
		return inputLayout;
	}
	
	/**
	 * Same icon-plus-field layout as phoneBg, but for the numeric code field. When vcode is empty
	 * and eable is false, the field is left blank with no hint.
	 */
	private RelativeLayout inputBg(boolean eable,String vcode) {
		
		RelativeLayout inputLayout = new RelativeLayout(mContext);
		
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				UiTools.dip2px(mContext, 38),UiTools.dip2px(mContext, 37));
		
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		
		ImageView iconCode = new ImageView(self.mContext);
		
		iconCode.setImageBitmap(UiTools.getAssetBitmap(mContext, "kjswpic/msg.png"));
		
		iconCode.setLayoutParams(iconParams);
		
		iconCode.setId(MResource.getId());
		
		RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, UiTools.dip2px(mContext, 37));
		
		inputParams.addRule(RelativeLayout.RIGHT_OF, iconCode.getId());
		
		inputParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			
		mEditText = new EditText(mContext);
		
		mEditText.setBackgroundDrawable(UiTools.getNinePatchDrawable(UiTools.getAssetBitmap(mContext, "kjswpic/input.9.png")));
		
		mEditText.setTextColor(Color.parseColor("#9f9f9f"));
		
		mEditText.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
		
		mEditText.setTextSize(14f);
		
		if (TextUtils.isEmpty(vcode)) {
			if ( true == eable) {
			mEditText.setHint("请输入验证码");
			}
		} else {
			mEditText.setText(vcode);
		}
		mEditText.setEnabled(eable);
		
		mEditText.setLayoutParams(inputParams);
		
		inputLayout.addView(iconCode);

		inputLayout.addView(mEditText);
		
		return inputLayout;
	}
	
	/**
	 * Like inputBg, except the icon is the UiParams code bitmap scaled by Tools.zoomBitmap with 60
	 * and 38 into a 60x38dp slot. No input type is set, so the field uses the default keyboard. It
	 * reads mUiParams, so it can only run after init assigns it.
	 */
	private RelativeLayout inputTxBg(boolean eable,String vcode) {
		
		RelativeLayout inputLayout = new RelativeLayout(mContext);
		
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				UiTools.dip2px(mContext, 60),UiTools.dip2px(mContext, 38));
		
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		
		ImageView iconCode = new ImageView(self.mContext);
		
		iconCode.setImageBitmap(Tools.zoomBitmap(mUiParams.getCodeBitmap(), 60, 38));
		
		iconCode.setLayoutParams(iconParams);
		
		iconCode.setId(MResource.getId());
		
		RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, UiTools.dip2px(mContext, 37));
		
		inputParams.addRule(RelativeLayout.RIGHT_OF, iconCode.getId());
		
		inputParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			
		mEditText = new EditText(mContext);
		
		mEditText.setBackgroundDrawable(UiTools.getNinePatchDrawable(UiTools.getAssetBitmap(mContext, "kjswpic/input.9.png")));
		
		mEditText.setTextColor(Color.parseColor("#9f9f9f"));
		
		mEditText.setTextSize(14f);
		
		if (TextUtils.isEmpty(vcode)) {
			if ( true == eable) {
			mEditText.setHint("请输入验证码");
			}
		} else {
			mEditText.setText(vcode);
		}
		mEditText.setEnabled(eable);
		
		mEditText.setLayoutParams(inputParams);
		
		inputLayout.addView(iconCode);

		inputLayout.addView(mEditText);
		
		return inputLayout;
	}
	
	/**
	 * Builds the 50dp title bar with the logo on the left and close_btn on the right. It assigns
	 * close_btn, which onClick compares by reference to recognise cancel. The 10 and 20 margins
	 * here are raw pixels.
	 */
	private RelativeLayout titlebg() {
		
		RelativeLayout titleLayout = new RelativeLayout(mContext);
		
		titleLayout.setBackgroundDrawable(UiTools.getNinePatchDrawable(UiTools.getAssetBitmap(mContext, "kjswpic/titlebg.9.png")));

		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				UiTools.dip2px(mContext, 50));
		
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		
		ImageView logoImg = new ImageView(mContext);
		
		RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(
				UiTools.dip2px(mContext, 102), UiTools.dip2px(mContext, 41));
		
		logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		
		logoLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		
		logoLayoutParams.leftMargin = 10;
		
		logoImg.setImageBitmap(UiTools.getAssetBitmap(mContext, "kjswpic/logo.png"));
		
		logoImg.setLayoutParams(logoLayoutParams);
		
		titleLayout.addView(logoImg);

		close_btn = new Button(mContext);
		close_btn.setBackgroundColor(Color.parseColor("#2980B9"));
		close_btn.setTextColor(Color.parseColor("#ffffff"));
		close_btn.setOnClickListener(this);
		
		RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(UiTools.dip2px(mContext, 32), UiTools.dip2px(mContext, 32));
		
		btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		btnParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		
		btnParams.rightMargin = 20;
		
		close_btn.setLayoutParams(btnParams);
		
		StateListDrawable closeStates = new StateListDrawable();
		Drawable closeNormal = UiTools.getBitmapDrawable(UiTools.getAssetBitmap(mContext, "kjswpic/close_no.png"));
		Drawable closePressed = UiTools.getBitmapDrawable(UiTools.getAssetBitmap(mContext, "kjswpic/close_press.png"));
		// Pressed is listed before the empty state set for the same first-match reason as the
		// confirm button.
		closeStates.addState(new int[] { android.R.attr.state_pressed },closePressed);
		closeStates.addState(new int[] { }, closeNormal);
		close_btn.setBackgroundDrawable(closeStates);
		titleLayout.addView(close_btn);
		
		titleLayout.setLayoutParams(titleParams);
		
		return titleLayout;
	}
	
	/**
	 * Returns a new row container with a 10dp top margin. Every use inside init replaces these
	 * params with rowParams.
	 */
	private RelativeLayout getRelativeLayout() {

		RelativeLayout lLayout = new RelativeLayout(mContext);

		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		lParams.setMargins(0, UiTools.dip2px(mContext, 10), 0, 0); 
		
		lLayout.setLayoutParams(lParams);

		lLayout.setGravity(Gravity.CENTER_VERTICAL);

		return lLayout;
	}
	
	/**
	 * Returns a new empty container with a 10dp top margin, used by init as a bottom spacer.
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
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key code is checked, so both the down and up events of a back press reach
		// dismiss before the default handling. Unlike close_btn, this path posts no message to the
		// handler.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			dismiss(); // 相应按键事件
		}
		return super.dispatchKeyEvent(event);
	}

	/** 从类路径资源加载图片 */
	protected Bitmap getBitmapByResourceName(String string) {
		// try-with-resources closes the stream whether or not decoding succeeds; an IOException
		// raised while closing makes the method return null.
		try (InputStream inputStream = getClass().getResourceAsStream(string)) {
			return BitmapFactory.decodeStream(inputStream);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Builds a fresh Message for each send. obj stays null when sData is null, which happens when
	 * a what of 4 is sent for a pay type that has no code field. h must not be null.
	 */
	private void sendHander(Handler h, String sData, int flag) {
		Message ToMain = new Message();
		if ( sData != null )
		ToMain.obj = sData;

		ToMain.what = flag;
		h.sendMessage(ToMain);
	}
	@Override
	public void onClick(View v) {
		if ( v == sure_btn ) {
			String code = null;
			if ( mUiParams.getmPayType() == 2) {
				
				
				// mPhoneEditText and mEditText exist only if init built them for this pay type. The
				// type must not change between init and the click.
				mPhone = mPhoneEditText.getText().toString();
				// A number passes only if it has 11 characters and an allowed prefix, and also
				// equals the stored local number when one is known. Each failure shows a toast and
				// returns, leaving the dialog open for correction.
				if ( TextUtils.isEmpty(mPhone) || ( !isTelecommPhoneNumber(mPhone) )) {
					Toast.makeText(mContext, "请输入电信手机号码！", Toast.LENGTH_SHORT).show();
					return ;
				}
				
				if ( !isLocalPhoneNumber(mPhone) ) {
					Toast.makeText(mContext, "请输入本机电信号码！", Toast.LENGTH_SHORT).show();
					return ;
				}
				
				// In request-code mode the typed phone is posted with what 6014 and the dialog
				// stays open; nothing is dismissed on this path.
				if ( mUiParams.isbGetCode() ) {
					sendHander(mHandler, mPhone, 6014);
					return ;
				} else {
					code = mEditText.getText().toString();
					if ( TextUtils.isEmpty(code) ) {
						Toast.makeText(mContext, "请输入验证码", Toast.LENGTH_SHORT).show();
						return ;
					}
				}
			} else if ( mUiParams.getmPayType() == 6) {
				// Pay type 6 needs only a non-empty code; no phone checks apply.
				code = mEditText.getText().toString();
				if ( TextUtils.isEmpty(code) ) {
					Toast.makeText(mContext, "请输入验证码", Toast.LENGTH_SHORT).show();
					return ;
				}
			}
					
			// 显示第二次确认权限
			if ( mUiParams.isbSecondDilog() && ( mUiParams.getmPayType() != 2) ) {	
				// When a second confirmation is wanted and the pay type is not 2, the code is kept
				// in mVcode for the alert's callback. The alert is shown and this dialog is
				// dismissed at once, so only the alert remains. Its positive button posts 4 with
				// the code; its negative button posts 5 with an empty string.
				mVcode = code;
				new AlertDialog.Builder(mContext)
						.setTitle("支付提示")
						.setMessage("当前费用将从您的手机话费中扣出，是否继续？")
						.setPositiveButton("确认支付",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dismiss();
										sendHander(mHandler, mVcode, 4);
									}
								})
						.setNegativeButton("取消支付",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dismiss();
										sendHander(mHandler, "", 5);
									}
								})
						.show();
				dismiss();
			} else {
				//消息发送验证码到主线程
				dismiss();
				// The direct path dismisses first, then posts 4 with the code. The code is null
				// for pay types other than 2 and 6, because no code field was read.
				sendHander(mHandler, code, 4);
			}
		} else if( v == close_btn ) {
			// 消息通知主线程，取消
			dismiss();
			// Closing posts 5 with an empty string, the same signal the alert's negative button
			// sends.
			sendHander(mHandler, "", 5);
		}
	}
	
	/** 判断是否是电信手机号 
	* @param number */
	private boolean isTelecommPhoneNumber ( String number )
	{
		// For example, "18900000000" passes, "1890000000" fails on length, and "13800000000" fails
		// because its prefix is not in the list of ten.
		if( TextUtils.isEmpty(number) || (number.length() != 11) ){
			return false;
		}else if( number.startsWith("173") || 
				number.startsWith("177") || 
				number.startsWith("189") ||
				number.startsWith("180") ||
				number.startsWith("181") ||
				number.startsWith("170") ||
				number.startsWith("133") ||
				number.startsWith("153") ||
				number.startsWith("149") ||
				number.startsWith("199") ){
			return true;
		}else{
			return false;
		}
	}
	
	/** 判断是否是本机号码 */
	private boolean isLocalPhoneNumber ( String number )
	{
		// An empty stored number accepts any input. A stored "18900000000" accepts only that exact
		// string, since TextUtils.equals compares the full text.
		String localPhoneNumber = TyPreferences.getInstance(mContext).getPhoneNumber();
		
		if( TextUtils.isEmpty(localPhoneNumber) ){
			//可能获取不到本手机号码，那就跳过校验
			return true;
		}else if( !TextUtils.isEmpty(localPhoneNumber) && TextUtils.equals(localPhoneNumber, number) ){
			return true;
		}else{
			return false;
		}
	}
}
