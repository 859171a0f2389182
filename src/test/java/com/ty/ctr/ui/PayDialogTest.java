package com.ty.ctr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melmenia.feimi.TestSupport;
import com.ty.TyPreferences;
import com.ty.ctr.CtrNdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

/** The com.ty payment dialogs and CtrNdk (jobs 11-13). */
@RunWith(RobolectricTestRunner.class)
public class PayDialogTest {
	private Activity activity;
	private Handler handler;
	private final List<String> msgs = new ArrayList<>();	// "what:obj" as the handler gets them
	private StubServer server;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new Handler(Looper.getMainLooper(), m -> msgs.add(m.what + ":" + m.obj));
	}

	@After
	public void tearDown() {
		TyPreferences.getInstance(activity).setPhoneNumber("");
		if (server != null) server.stop();
	}

	/** Type 2: telecom prefix, stored local number, 6014 while a code is wanted, then 4 with the code. */
	@Test
	public void phonePayAsksCodeThenPays() {
		UiParams p = params(2);
		p.setbGetCode(true);
		TyPreferences.getInstance(activity).setPhoneNumber("18900000001");
		DialogSecondConfirm d = confirm(p);
		List<EditText> edits = views(d, EditText.class);
		assertEquals("获取验证码", d.sure_btn.getText().toString());
		edits.get(0).setText("13800000001");
		click(d.sure_btn);
		assertEquals("请输入电信手机号码！", ShadowToast.getTextOfLatestToast());
		edits.get(0).setText("18900000002");
		click(d.sure_btn);
		assertEquals("请输入本机电信号码！", ShadowToast.getTextOfLatestToast());
		edits.get(0).setText("18900000001");
		click(d.sure_btn);
		assertEquals(List.of("6014:18900000001"), msgs);
		assertTrue(d.isShowing());
		p.setbGetCode(false);
		edits.get(1).setText("527311");
		click(d.sure_btn);
		assertEquals(List.of("6014:18900000001", "4:527311"), msgs);
		assertFalse(d.isShowing());
	}

	/** Type 6: an empty code is refused, a typed one pays, also through the second confirmation. */
	@Test
	public void codePayRefusesEmptyCode() {
		UiParams p = params(6);
		p.setCodeBitmap(Bitmap.createBitmap(120, 76, Bitmap.Config.ARGB_8888));
		DialogSecondConfirm d = confirm(p);
		click(d.sure_btn);
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		views(d, EditText.class).get(0).setText("x7k2");
		click(d.sure_btn);
		p.setbSecondDilog(true);
		d = confirm(p);
		views(d, EditText.class).get(0).setText("m3q9");
		click(d.sure_btn);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(List.of("4:x7k2", "4:m3q9"), msgs);
	}

	/** A plain type: the order; the second confirmation pays (4) or cancels (5); close (5). */
	@Test
	public void secondConfirmationAndClose() {
		UiParams p = params(1);
		p.setbSecondDilog(true);
		DialogSecondConfirm d = confirm(p);
		assertTrue(texts(d).contains("|模板包，价格1.5元/次|"));
		click(d.sure_btn);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		click(confirm(p).sure_btn);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		d = confirm(p);
		click(d.close_btn);
		assertEquals(List.of("4:null", "5:", "5:"), msgs);
		assertFalse(d.isShowing());
	}

	/** DialogPayResult's texts by result and type; close (7). */
	@Test
	public void payResultTextsAndClose() {
		DialogPayResult r = new DialogPayResult(activity, handler);
		r.init(true, null, 1);
		assertTrue(texts(r).contains("购买成功！"));
		r.init(true, null, 2);
		assertTrue(texts(r).contains("订购成功！"));
		r.init(false, "4000000000", 1);
		assertTrue(texts(r).contains("支付失败，4000000000|"));
		r.init(false, null, 1);
		assertTrue(texts(r).contains("支付失败|"));
		r.show();
		click(r.sure_btn);
		assertEquals(List.of("7:"), msgs);
		assertFalse(r.isShowing());
	}

	/** CtrNdk: (type, 0, answer) from the billing stand-in; (type, 1, message) when posting fails. */
	@Test
	public void ctrNdkPostsAndReports() throws Exception {
		server = TestSupport.startServer();
		BlockingQueue<String> calls = new LinkedBlockingQueue<>();
		CtrNdk ndk = new CtrNdk((type, code, result) -> calls.add(type + ":" + code + ":" + result));
		ndk.startHttpPost(3, server.baseUrl() + "/billing/pay", "orderId=A100&price=150", "");
		String call = calls.poll(15, TimeUnit.SECONDS);
		assertTrue(call, call.startsWith("3:0:"));
		assertFalse(new JSONObject(call.substring(4)).getBoolean("paid"));
		ndk.startHttpPost(8, "http://127.0.0.1:1/billing/pay", "orderId=A101", "");
		call = calls.poll(15, TimeUnit.SECONDS);
		assertTrue(call, call.startsWith("8:1:") && call.length() > 4);
	}

	private UiParams params(int payType) {
		UiParams p = new UiParams();	// not the process-wide one: nothing carries over
		p.setmChargeName("模板包");
		p.setmPrice(150);
		p.setmPayType(payType);
		return p;
	}

	private DialogSecondConfirm confirm(UiParams p) {
		DialogSecondConfirm d = new DialogSecondConfirm(activity, handler);
		d.init(p);
		d.show();
		return d;
	}

	private static void click(View v) {
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends View> List<T> views(Dialog d, Class<T> type) {
		return views(d.getWindow().getDecorView(), type, new ArrayList<>());
	}

	private static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) out.add(type.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			views(((ViewGroup) v).getChildAt(i), type, out);
		return out;
	}

	private static String texts(Dialog d) {
		StringBuilder sb = new StringBuilder();
		for (TextView t : views(d, TextView.class)) sb.append(t.getText()).append('|');
		return sb.toString();
	}
}
