/*
 * Covers the app's start path from LogoActivity: the first start unpacks and records the bundled
 * templates, the intro and home screens route through quick login until an account is logged in,
 * the version check either prompts an update or falls through, and a link opens login for making.
 * newProcess imitates a later process start by resetting statics while keeping files and database,
 * and repointing HttpRequest since the reset clears that property. Screens are followed by reading
 * the next started intent from the shadow activity, with waitFor running the main looper until the
 * app gets there.
 */
package com.melmenia.feimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.example.testpic.ActivityIntro;
import com.example.testpic.ActivityPhotoAlbum;
import com.example.testpic.ActivityProduce;
import com.example.testpic.ActivityQuickLogin;
import com.example.testpic.ActivitySetting;
import com.example.testpic.FileUtils;
import com.example.testpic.HttpRequest;
import com.example.testpic.Template;
import com.example.testpic.TemplateListItem;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * In the order the app lists them after the first start; the intro test compares names in this
	 * exact order.
	 */
	private static final String[] BUNDLED = { "xinnianhao", "yiluyouni", "baobeiqunaer", "happynewyear", "yangniandaji" };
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

	/** The app started again later: statics fresh, files and database kept. */
	private void newProcess() {
		TestSupport.resetState();
		System.setProperty(HttpRequest.SERVER_PROPERTY, server.baseUrl());
	}

	private static LogoActivity startLogo(Intent intent) {
		return Robolectric.buildActivity(LogoActivity.class, intent).setup().get();
	}

	private static String next(Activity from) {
		// The wait's result is ignored, so a screen that never starts anything yields null rather
		// than failing here.
		TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private static AlertDialog waitDialog(String title) {
		// Matches on the title as well, since earlier dialogs from the same start may still be the
		// latest one for a while.
		assertTrue(title, TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void firstStartUnpacksAndSeedsTheBundledTemplatesThenOpensIntro() {
		Activity intro = TestSupport.launch();
		assertTrue(intro instanceof ActivityIntro);
		assertTrue(new File(FeiMiApp.templatesRootPath + "script/jquery.mini.js").isFile());
		// The bundled archive is removed once it has been unpacked.
		assertFalse(new File(FeiMiApp.appPath + "feimi_templates.zip").exists());
		ArrayList<String> names = new ArrayList<String>();
		for (TemplateListItem item : FeiMiApp.getInstance(intro).getTemplateList()) {
			assertTrue(item.downloaded);
			names.add(item.name);
		}
		assertEquals(Arrays.asList(BUNDLED), names);
		for (String name : BUNDLED) {
			String dir = FeiMiApp.templatePath + name + "/";
			assertTrue(name, new File(dir + "jquery.mini.js").isFile() && new File(dir + "editor.js").isFile()
					&& new File(dir + "album.jpg").isFile());
			// each bundled template is one Template can make with: pictures, text with its editor info, music
			Template template = new Template(intro, name, "", "");
			assertTrue(name, template.isParsedSuccessed() && template.getPicsCount() > 0);
			assertEquals("bg.mp3", template.getBgMusicName());
			assertNotNull(name, template.getPage(0).getTextPictures().get(0).obj);
		}
	}

	@Test
	public void introLeadsToMainWhoseEntriesGoThroughLoginUntilLoggedIn() {
		Activity intro = TestSupport.launch();
		intro.findViewById(R.id.intro_start_bt).performClick();
		assertTrue(intro.isFinishing());
		Activity main = TestSupport.startNext(intro);
		assertTrue(main instanceof ActivityMain);

		int[] buttons = { R.id.main_myalbum_bt, R.id.main_make_bt, R.id.main_setting_bt };
		// Index 0, 1 and 2 are album, make and settings; before login each button leads to quick
		// login and records its index as the wanted page.
		for (int page = 0; page < 3; page++) {
			main.findViewById(buttons[page]).performClick();
			assertEquals(ActivityQuickLogin.class.getName(), next(main));
			assertEquals(page, FeiMiApp.currentWantGotoPage);
		}

		TestSupport.loginAs(main, "10001");
		String[] targets = { ActivityPhotoAlbum.class.getName(), ActivityProduce.class.getName(),
				ActivitySetting.class.getName() };
		for (int page = 0; page < 3; page++) {
			main.findViewById(buttons[page]).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(targets[page], intent.getComponent().getClassName());
			// Only the make entry marks a new creation.
			assertEquals(page == 1, intent.getBooleanExtra("isNewCreate", false));
		}
	}

	@Test
	public void laterStartOpensMainAndAFelmLinkOpensLoginForMaking() {
		TestSupport.launch();
		newProcess();
		assertTrue(TestSupport.launch() instanceof ActivityMain);
		// A later start does not add the bundled templates a second time.
		assertEquals(BUNDLED.length, FeiMiApp.self.getTemplateList().size());

		newProcess();
		TestSupport.setWifi(true);
		LogoActivity logo = startLogo(new Intent(Intent.ACTION_VIEW, Uri.parse("felm://album?id=9001")));
		assertEquals(ActivityQuickLogin.class.getName(), next(logo));
		// A felm link leads to quick login with the make page (index 1) as the target.
		assertEquals(1, FeiMiApp.currentWantGotoPage);
	}

	@Test
	public void onlyANewerServerVersionAsksToUpdate() {
		// 0.9.9 is older in the first segment though newer in the later ones: no update
		server.setVersion("0.9.9");
		assertTrue(TestSupport.launch() instanceof ActivityIntro);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		server.setVersion("1.0.1");
		newProcess();
		TestSupport.setWifi(true);
		LogoActivity logo = startLogo(new Intent());
		// a device whose browser is not the stock one
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo other = new ResolveInfo();
		other.activityInfo = new ActivityInfo();
		other.activityInfo.packageName = other.activityInfo.name = "org.example.browser";
		shadowOf(logo.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + "/files/feimi.apk")), other);
		waitDialog("系统更新").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> shadowOf(logo).peekNextStartedActivity() != null);
		Intent browser = shadowOf(logo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.baseUrl() + "/files/feimi.apk", browser.getDataString());

		newProcess();
		ShadowAlertDialog.reset();
		LogoActivity again = startLogo(new Intent());
		waitDialog("系统更新").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Declining the update continues the start; on this later start that means the home
		// screen.
		assertEquals(ActivityMain.class.getName(), next(again));
	}

	@Test
	public void failedVersionCheckToasts() throws Exception {
		// no network and nothing answering: the network notice, then the toast
		ServerSocket closed = new ServerSocket(0);
		System.setProperty(HttpRequest.SERVER_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
		closed.close();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		LogoActivity logo = startLogo(new Intent());
		waitDialog("请连接网络");
		assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast("检查更新失败")));
		// After the failure the first start still continues to the intro screen.
		assertEquals(ActivityIntro.class.getName(), next(logo));

		// mobile network and an answer without result 1: the Wi-Fi notice, then the toast
		ShadowToast.reset();
		TestSupport.setWifi(false);
		HttpServer bad = TestSupport.answering("{\"result\":\"0\",\"msg\":\"维护中\"}");
		try {
			logo = startLogo(new Intent());
			waitDialog("使用Wifi连接可获得更好体验");
			assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast("检查更新失败")));
			assertEquals(ActivityIntro.class.getName(), next(logo));
		} finally {
			bad.stop(0);
		}
	}

	@Test
	public void unzippingABrokenZipThrows() throws Exception {
		File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.zip");
		// Starts with the archive signature letters but has no valid entries.
		Files.write(broken.toPath(), "PK not really a zip".getBytes("UTF-8"));
		assertThrows(IOException.class, () -> FileUtils.upZipFile(broken, broken.getParent() + "/out/"));
	}
}
