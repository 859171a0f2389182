/*
 * Shows, as a runnable example, how the com.ty payment dialogs fit together. The confirm dialog
 * reports the user's choice to a main-thread Handler: on confirm it shows a progress dialog and
 * posts the order through CtrNdk to the test server's billing path. CtrNdk calls back on another
 * thread, so answered hops back to the main thread, stops the progress and shows DialogPayResult.
 * The test waits on the result field, which only that main-thread post sets.
 */
package com.ty;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melmenia.feimi.TestSupport;
import com.ty.ctr.CtrNdk;
import com.ty.ctr.ui.DialogPayResult;
import com.ty.ctr.ui.DialogProgress;
import com.ty.ctr.ui.DialogSecondConfirm;
import com.ty.ctr.ui.UiParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/**
 * Example: a paying app's use of the com.ty dialogs (mvn test -Dtest=PayExample); the order
 * goes to the stub server's billing stand-in, which answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {
	/**
	 * Written on the main thread by answered and read by the waitFor poll, which runs on the same
	 * thread between idles.
	 */
	private DialogPayResult result;

	@Test
	public void pay() throws Exception {
		StubServer server = TestSupport.startServer();
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		UiParams params = UiParams.getInstance();
		params.setmAppName("示例相册");
		params.setmApName("示例开发商");
		params.setmChargeName("模板包");
		params.setmPrice(200);	// 分
		params.setmPayType(1);
		// No second confirmation step after the confirm dialog.
		params.setbSecondDilog(false);
		DialogProgress progress = new DialogProgress(app);
		Handler ui = new Handler(Looper.getMainLooper(), msg -> {
			if (msg.what == 4) {	// 确认支付：下单
				progress.initProDialog("正在支付…");
				progress.startProgress();
				// The callback only forwards to answered; any dialog work happens there, on the
				// main thread.
				new CtrNdk((type, code, answer) -> answered(type, code, answer, app, progress))
						.startHttpPost(params.getType(), server.baseUrl() + "/billing/pay",
								"app=feimi&charge=" + params.getmChargeName() + "&price=" + params.getmPrice(), "");
			} else if (msg.what == 5) {
				System.out.println("用户取消");
			}
			return true;
		});
		DialogSecondConfirm confirm = new DialogSecondConfirm(app, ui);
		confirm.init(params);
		confirm.show();
		System.out.println("DialogSecondConfirm: " + texts(confirm.getWindow().getDecorView()));
		find(confirm.getWindow().getDecorView(), "确认支付").performClick();
		TestSupport.waitFor(() -> result != null && result.isShowing());
		System.out.println("DialogPayResult: " + texts(result.getWindow().getDecorView()));
		server.stop();
	}

	// CtrNdk answers on its own thread: back to the main thread for the dialogs
	private void answered(int type, int code, String answer, Activity app, DialogProgress progress) {
		new Handler(Looper.getMainLooper()).post(() -> {
			System.out.println("CtrNdk: code " + code + ", " + answer);
			progress.stopProgress();
			DialogPayResult dialog = new DialogPayResult(app, new Handler(Looper.getMainLooper()));
			// Success needs both a zero code and "paid": true in the JSON answer.
			dialog.init(code == 0 && paid(answer), UiParams.getInstance().getmCsPhone(), type);
			dialog.show();
			result = dialog;
		});
	}

	private static boolean paid(String answer) {
		try {
			return new JSONObject(answer).getBoolean("paid");
		} catch (JSONException e) {
			// Missing or malformed JSON, or a missing key, counts as unpaid.
			return false;
		}
	}

	private static String texts(View v) {
		// A Button is a TextView, so button labels are printed too; a TextView's children are
		// never searched.
		if (v instanceof TextView) return ((TextView) v).getText() + " | ";
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	private static View find(View v, String text) {
		// Depth-first: returns the first Button whose label matches exactly, or null if none does.
		View found = v instanceof Button && ((Button) v).getText().toString().equals(text) ? v : null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = find(((ViewGroup) v).getChildAt(i), text);
		return found;
	}
}
