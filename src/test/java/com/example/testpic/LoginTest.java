/*
 * Robolectric tests for account login and WeChat login against the stub server. They check that an
 * unknown user is registered and a known one logged in, which screen follows, that the login
 * survives a simulated restart until logout, and the toasts shown when login fails. quickLogin
 * goes from a home button to the quick-login screen, and the button chosen decides the screen
 * after login. WeChat's replies are given by calling WXEntryActivity.onResp directly with
 * responses built by hand.
 */
package com.example.testpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.melmenia.feimi.ActivityMain;
import com.melmenia.feimi.FeiMiApp;
import com.melmenia.feimi.R;
import com.melmenia.feimi.TestSupport;
import com.melmenia.feimi.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private StubServer server;

	@Before
	public void setUp() {
		TestSupport.resetState();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Home's button (page) while nobody is logged in -> ActivityQuickLogin. */
	private Activity quickLogin(int homeButton) {
		// A freshly built main screen with nobody logged in sends each page button to quick login
		// first.
		Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(homeButton).performClick();
		Activity quick = TestSupport.startNext(main);
		assertTrue(quick instanceof ActivityQuickLogin);
		return quick;
	}

	private Activity accountLogin(Activity quick) {
		quick.findViewById(R.id.accountloginbt).performClick();
		Activity login = TestSupport.startNext(quick);
		assertTrue(login instanceof ActivityLoginNew);
		return login;
	}

	private void fillAndLogin(Activity login, String user, String psw) {
		((EditText) login.findViewById(R.id.input_user)).setText(user);
		((EditText) login.findViewById(R.id.input_psw)).setText(psw);
		// The fields are filled before the click, so each call is a complete login attempt.
		login.findViewById(R.id.loginbt).performClick();
	}

	/** Waits for the toast and returns the screen the activity asked for next (null: none). */
	private Class<?> waitToastThenNext(Activity a, String toast) {
		// The toast is required; the wait for a started activity is not asserted, because some
		// paths start nothing and then null is returned.
		assertTrue(TestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : shadowOf(next).getIntentClass();
	}

	private JSONObject appServerLogin(String account) throws Exception {
		// Asks the stub server directly what it has stored for an account, independent of the
		// app's own state.
		return new JSONObject(HttpRequest.sendGet("http://feimi.example//api/user.php", "type=login&account=" + account));
	}

	/** A restart: statics as on a new process, then FeiMiApp.createData restores the last login. */
	private void restart() {
		// The server address is set again after the reset, so the requests made by createData
		// reach the running stub server.
		TestSupport.resetState();
		System.setProperty(HttpRequest.SERVER_PROPERTY, server.baseUrl());
		FeiMiApp.getInstance(RuntimeEnvironment.getApplication()).createData();
	}

	@Test
	public void accountLoginRegistersNewUserThenLogsInKnownOne() throws Exception {
		// Logging in from the settings button leads on to ActivitySetting.
		Activity login = accountLogin(quickLogin(R.id.main_setting_bt));
		// An unknown phone number registers a new account, whose nickname comes back as its new
		// id, 10002.
		fillAndLogin(login, "13300000002", "abc+123");
		assertEquals(ActivitySetting.class, waitToastThenNext(login, "登录成功"));
		Account me = Account.getInstance();
		assertEquals(Account.LOGIN_TYPE_ACY, me.getLoginType());
		assertEquals("10002", me.getNickName());
		assertEquals(me.getId(), appServerLogin("10002").getString("id"));
		// A newly registered account starts with 10 points.
		assertEquals(10, me.getPoint());
		// After the restart the stored login is loaded again.
		restart();
		assertTrue(Account.getInstance().isLogined());
		assertEquals("10002", Account.getInstance().getNickName());

		Account.getInstance().logout(login);
		// Clearing the toasts stops the next wait from matching the earlier success toast.
		ShadowToast.reset();
		// Logging in from the album button leads on to ActivityPhotoAlbum.
		login = accountLogin(quickLogin(R.id.main_myalbum_bt));
		fillAndLogin(login, "13300000001", "123456");
		assertEquals(ActivityPhotoAlbum.class, waitToastThenNext(login, "登录成功"));
		// Account 501's id, nickname and phone come from the profile the stub server holds.
		assertEquals("501", me.getId());
		assertEquals("张三", me.getNickName());
		assertEquals("qingrenjie", me.getPhone());
		// the next start restores this login although the first row is logged out; after its logout, nobody
		restart();
		assertEquals("501", me.getId());
		// Only after an explicit logout does the next restart find nobody logged in.
		me.logout(login);
		restart();
		assertFalse(me.isLogined());
	}

	@Test
	public void accountLoginRefusesEmptyFieldsAndWrongPassword() throws Exception {
		Activity login = accountLogin(quickLogin(R.id.main_make_bt));
		// Empty fields are refused before any request is sent, so these toasts are checked without
		// waiting.
		fillAndLogin(login, "", "123456");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		fillAndLogin(login, "13300000001", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		fillAndLogin(login, "13300000001", "wrong");
		// A wrong password is only refused after the server's reply, so this toast needs a wait.
		assertTrue(TestSupport.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(Account.getInstance().isLogined());

		// a sign-in reply without its result element fails as a login, not as a crash
		HttpServer bad = TestSupport.answering("<root><data/></root>");
		// The server that gives the bad reply is stopped in finally, so it goes away even when the
		// wait fails.
		try {
			fillAndLogin(login, "13300000001", "123456");
			assertTrue(TestSupport.waitFor(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			bad.stop(0);
		}
	}

	private WXEntryActivity wxAnswer(BaseResp resp) {
		// onResp is called directly with a crafted response, in place of a callback from the
		// WeChat client.
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		wx.onResp(resp);
		return wx;
	}

	private SendAuth.Resp authResp(int errCode, String code) {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = errCode;
		resp.code = code;
		resp.state = "feimi_login";
		return resp;
	}

	@Test
	public void wechatLoginRegistersStoresAndIsRestoredUntilLogout() throws Exception {
		Activity quick = quickLogin(R.id.main_setting_bt);
		quick.findViewById(R.id.wxloginbt).performClick();
		// Without the WeChat client installed, the button only shows the install prompt.
		assertEquals("请安装微信客户端", ShadowToast.getTextOfLatestToast());

		// A new code registers a new WeChat user, and the profile screen opens after login.
		WXEntryActivity wx = wxAnswer(authResp(BaseResp.ErrCode.ERR_OK, "wxcode-new"));
		assertEquals(ActivityProfile.class, waitToastThenNext(wx, "登录成功"));
		Account me = Account.getInstance();
		assertEquals(Account.LOGIN_TYPE_WX, me.getLoginType());
		assertEquals("小明", me.getNickName());
		JSONObject onServer = appServerLogin("oWxNew001");
		assertEquals(me.getId(), onServer.getString("id"));
		assertEquals("小明", onServer.getString("username"));
		// The server keeps the WeChat openid in the city field of the new user.
		assertEquals("oWxNew001", onServer.getString("city"));
		// The head image is stored under the server's files/heads path.
		assertTrue(onServer.getString("head").endsWith("/files/heads/wx.png"));
		String id = me.getId();

		restart();
		assertTrue(me.isLogined());
		assertEquals(id, me.getId());
		assertEquals("小明", me.getNickName());

		// After the restart, the settings and profile screens show the restored user's nickname
		// and 10 points.
		Activity setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		setting.findViewById(R.id.profilebt).performClick();
		Activity profile = TestSupport.startNext(setting);
		assertEquals("小明", ((TextView) profile.findViewById(R.id.profile_nickname)).getText().toString());
		assertEquals("10", ((TextView) profile.findViewById(R.id.profile_point)).getText().toString());
		setting.findViewById(R.id.logoutbt).performClick();
		// Logout returns to the main screen and clears the login, and the next restart does not
		// bring it back.
		assertEquals(ActivityMain.class, shadowOf(shadowOf(setting).getNextStartedActivity()).getIntentClass());
		assertFalse(me.isLogined());
		restart();
		assertFalse(me.isLogined());
	}

	@Test
	public void wechatKnownUserLogsIn() {
		// currentWantGotoPage 1 makes ActivityProduce the screen that opens after login.
		FeiMiApp.currentWantGotoPage = 1;
		// A known code logs in existing user 503, who has 5 points.
		WXEntryActivity wx = wxAnswer(authResp(BaseResp.ErrCode.ERR_OK, "wxcode-old"));
		assertEquals(ActivityProduce.class, waitToastThenNext(wx, "登录成功"));
		assertEquals("503", Account.getInstance().getId());
		assertEquals(5, Account.getInstance().getPoint());
	}

	@Test
	public void wechatDeniedCancelledAndShareAnswers() {
		// Denied, cancelled and failed auth answers all count as a failed login and lead back to
		// quick login.
		for (int err : new int[] { BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL,
				BaseResp.ErrCode.ERR_SENT_FAILED }) {
			// Toasts are cleared on each pass so one answer's toast cannot satisfy the next wait.
			ShadowToast.reset();
			WXEntryActivity wx = wxAnswer(authResp(err, null));
			assertEquals(ActivityQuickLogin.class, waitToastThenNext(wx, "登录失败"));
			assertFalse(Account.getInstance().isLogined());
		}
		// a code WeChat no longer takes: no token, so no user
		WXEntryActivity wx = wxAnswer(authResp(BaseResp.ErrCode.ERR_OK, "wxcode-expired"));
		// The app gets no user info, so the expected toast reports that and nobody is logged in.
		assertEquals(ActivityQuickLogin.class, waitToastThenNext(wx, "获取微信用户信息失败"));
		assertFalse(Account.getInstance().isLogined());
		// A share response leads to the album screen whether it succeeded or failed; only the
		// toast differs.
		SendMessageToWX.Resp share = new SendMessageToWX.Resp();
		share.errCode = BaseResp.ErrCode.ERR_OK;
		assertEquals(ActivityPhotoAlbum.class, waitToastThenNext(wxAnswer(share), "分享成功"));
		share.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
		assertEquals(ActivityPhotoAlbum.class, waitToastThenNext(wxAnswer(share), "分享失败"));
	}
}
