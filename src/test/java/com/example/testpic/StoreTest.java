/*
 * Drives the template store screen end to end as a user would, against the local test server.
 * openStore walks from launch through the home and make screens to the store and waits for its
 * list adapter. Tests then find rows by title, tap them or their download buttons, and check the
 * results in several places: row texts and button drawables, files under the template path,
 * database rows, Account points and what the server reports. Background work runs on AsyncTask's
 * serial executor, so settle is the barrier used before any such check, and before tearDown stops
 * the server.
 */
package com.example.testpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melmenia.feimi.FeiMiApp;
import com.melmenia.feimi.R;
import com.melmenia.feimi.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Jobs 7 and 8: the template store (list, script update, preview / make) and downloading with points. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class StoreTest {
	/**
	 * Started fresh for each test; setUp also points HttpRequest at it.
	 */
	private StubServer server;
	/**
	 * The store activity opened by openStore; row lookups and resource decoding go through it.
	 */
	private ActivityDownloadTemplates store;
	private ListView list;

	@Before
	public void setUp() {
		TestSupport.resetState();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() throws Exception {
		// Lets queued downloads and preview fetches finish before the server goes away, so none of
		// them fails afterwards and leaks effects into the next test.
		settle();
		server.stop();
	}

	/** As a user: start (logging account in when given), home, 制作相册, 模板商店; waits for the list. */
	private void openStore(String account) {
		Activity a = TestSupport.launch();
		if (account != null)
			TestSupport.loginAs(a, account);
		// Only a first start lands on the intro screen; a later start opens the home screen
		// directly, so the intro step is skipped.
		if (a instanceof ActivityIntro) {
			a.findViewById(R.id.intro_start_bt).performClick();
			a = TestSupport.startNext(a);
		}
		a.findViewById(R.id.main_make_bt).performClick();
		a = TestSupport.startNext(a);
		a.findViewById(R.id.produce_templates).performClick();
		store = (ActivityDownloadTemplates) TestSupport.startNext(a);
		list = (ListView) store.findViewById(R.id.downloadListview);
		// The adapter is set once the list has been built, which may involve the server, hence the
		// wait rather than a direct check.
		assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null));
	}

	private View row(String title) {
		// Lays out child views from the adapter so they can be searched; only rows that fit on
		// screen exist as children, which is why the class asks for a 1000dp screen height.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (title.equals(text(v, R.id.download_title)))
				return v;
		}
		// Thrown rather than returning null so a missing title fails at the lookup, not later with
		// a null pointer.
		throw new AssertionError("no row " + title);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Whether the row's download button shows the drawable resId (each state has its own). */
	private boolean shows(View row, int resId) {
		ImageView b = (ImageView) row.findViewById(R.id.download_button);
		// Compares pixels, not drawable objects, because the button holds its own decoded bitmap
		// and never the same instance as a fresh decode.
		return ((BitmapDrawable) b.getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeResource(store.getResources(), resId));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the background tasks queued so far (all AsyncTasks run one after another) are done. */
	private static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The latch task queues behind every task already submitted, so when it runs all earlier
		// tasks have finished; idle then delivers the results they posted to the main thread.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(15, TimeUnit.SECONDS));
		idle();
	}

	/** The account's points and owned templates as the server has them. */
	private String serverPointAndOwned(String account) throws Exception {
		// Logs in again so the Account singleton is refilled from the server; the assertions
		// expect the result as points, a bar, then owned names, for example "8|qingrenjie".
		Account.loginUser(store, account);
		return Account.getInstance().getPoint() + "|" + Account.getInstance().getPhone();
	}

	private static int countNamed(ArrayList<TemplateListItem> items, String name) {
		int n = 0;
		for (TemplateListItem item : items)
			n += item.name.equals(name) ? 1 : 0;
		return n;
	}

	@Test
	public void storeAddsServerTemplatesOnceUpdatesScriptAndShowsRows() throws Exception {
		openStore("10001");
		assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast("更新模板脚本完成")));
		FeiMiApp app = FeiMiApp.getInstance(store);
		assertEquals("1.3", app.getScriptVersion());
		assertEquals(new String(Files.readAllBytes(new File("stubs/data/files/script/script/jquery.mini.js").toPath())),
				new String(Files.readAllBytes(new File(FeiMiApp.templatesRootPath + "script/jquery.mini.js").toPath())));

		// Seven rows: the server's templates together with the bundled ones, each shown once.
		assertEquals(7, list.getAdapter().getCount());
		View owned = row("情人节"), priced = row("中秋团圆"), bundled = row("新年好");
		assertEquals("(已购) ", text(owned, R.id.download_point));
		assertEquals("(2点)", text(priced, R.id.download_point));
		assertEquals(View.VISIBLE, priced.findViewById(R.id.download_point).getVisibility());
		assertEquals(View.INVISIBLE, bundled.findViewById(R.id.download_point).getVisibility());
		assertTrue(shows(bundled, R.drawable.downloaded));
		assertTrue(shows(priced, R.drawable.downloadsmallbt));
		File preview = new File(FeiMiApp.templatePath + "qingrenjie/album.jpg");
		assertTrue(TestSupport.waitFor(preview::exists));
		ArrayList<TemplateListItem> stored = app.getDatabaseHelper().getTemplateItems();
		assertEquals(7, stored.size());
		for (TemplateListItem item : stored)
			assertEquals(item.name, !item.name.equals("qingrenjie") && !item.name.equals("zhongqiu"), item.downloaded);

		// Next start: the list comes from the DB, the server's list adds nothing twice, the preview is not fetched again;
		// a local script version with one more part than the server's keeps it.
		settle();
		// An old timestamp used as a marker: if the preview were fetched again, the file's time
		// would change.
		preview.setLastModified(1000);
		app.setScriptVersion("1.3.1");
		// resetState clears the server property, so it has to be set again before the second
		// start.
		TestSupport.resetState();
		System.setProperty(HttpRequest.SERVER_PROPERTY, server.baseUrl());
		openStore(null);
		row("情人节");
		settle();
		assertEquals(1000, preview.lastModified());
		assertEquals(7, list.getAdapter().getCount());
		// Checks that merging the server list again added no duplicate entries, both in memory and
		// in the database.
		assertEquals(1, countNamed(app.getTemplateList(), "zhongqiu"));
		assertEquals(1, countNamed(app.getDatabaseHelper().getTemplateItems(), "qingrenjie"));
		// The local version 1.3.1 has one more part than the server's 1.3 and is not replaced by
		// it.
		assertEquals("1.3.1", app.getScriptVersion());
	}

	@Test
	public void tapPreviewsAStoreTemplateAndMakesWithADownloadedOne() {
		openStore("10001");
		// On a mobile network the app asks for confirmation before loading a preview.
		TestSupport.setWifi(false);
		row("中秋团圆").performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您当前使用的是蜂窝网络，下载会产生流量费用，是否继续？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		WebView web = (WebView) popup.getContentView().findViewById(R.id.albumpreviewWebView);
		assertEquals(server.baseUrl() + "/files/preview/zhongqiu.html", shadowOf(web).getLastLoadedUrl());
		popup.getContentView().findViewById(R.id.closepreview_bt).performClick();
		assertFalse(popup.isShowing());

		row("新年好").performClick();
		idle();
		Intent next = shadowOf(store).getNextStartedActivity();
		assertEquals(ActivityProduce.class.getName(), next.getComponent().getClassName());
		// A downloaded template opens the make screen with the template's name as the gotoTemplate
		// extra.
		assertEquals("xinnianhao", next.getStringExtra("gotoTemplate"));
		store.findViewById(R.id.download_back).performClick();
		assertEquals(ActivityProduce.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadUnpacksMarksAndChargesPoints() throws Exception {
		// The account starts with 10 points and owns nothing, so 情人节 is priced.
		openStore("10002"); // a new account: 10 points, owns nothing
		View r = row("情人节");
		assertEquals("(2点)", text(r, R.id.download_point));
		r.findViewById(R.id.download_button).performClick();
		File dir = new File(FeiMiApp.templatePath + "qingrenjie");
		assertTrue(TestSupport.waitFor(() -> shows(r, R.drawable.downloaded)));
		settle();
		assertEquals("100%", text(r, R.id.download_progress));
		assertEquals(View.INVISIBLE, r.findViewById(R.id.download_point).getVisibility());
		for (String f : new String[] { "app.xml", "t1.png.txt", "jquery.mini.js", "editor.js" })
			assertTrue(f, new File(dir, f).isFile());
		for (TemplateListItem item : FeiMiApp.getInstance(store).getDatabaseHelper().getTemplateItems())
			if (item.name.equals("qingrenjie"))
				assertTrue(item.downloaded);
		// 10 points minus the price of 2 shown on the row gives 8, locally and on the server.
		assertEquals(8, Account.getInstance().getPoint());
		assertEquals("8|qingrenjie", serverPointAndOwned("10002"));
	}

	@Test
	public void tooFewPointsRefused() {
		openStore("10003"); // 1 point
		View r = row("情人节");
		r.findViewById(R.id.download_button).performClick();
		// 1 point is below the price of 2, so the download is refused before it starts: no file
		// and the button keeps its idle drawable.
		assertEquals("点数不够,请前往设置>个人资料界面进行充值", ShadowToast.getTextOfLatestToast());
		idle();
		assertTrue(shows(r, R.drawable.downloadsmallbt));
		assertFalse(new File(FeiMiApp.templatePath + "qingrenjie/app.xml").exists());
	}

	@Test
	public void queueRunsInOrderGoesOnAfterAFailureAndOwnedCostsNothing() throws Exception {
		openStore("10001"); // 10 points, owns qingrenjie; zhongqiu has no zip on the server (404)
		View failing = row("中秋团圆"), owned = row("情人节");
		failing.findViewById(R.id.download_button).performClick();
		owned.findViewById(R.id.download_button).performClick();
		// The first click is still running, so the second waits in the queue and shows the waiting
		// drawable.
		assertTrue(shows(owned, R.drawable.waitdownload));
		assertTrue(TestSupport.waitFor(() -> shows(owned, R.drawable.downloaded)));
		settle();
		assertTrue(ShadowToast.showedToast("下载模板出错"));
		assertTrue(shows(failing, R.drawable.downloadsmallbt));
		assertFalse(new File(FeiMiApp.templatePath + "zhongqiu/app.xml").exists());
		assertTrue(new File(FeiMiApp.templatePath + "qingrenjie/app.xml").exists());
		// Points stay at 10: the owned template costs nothing and the failed one was not charged.
		assertEquals(10, Account.getInstance().getPoint());
		assertEquals("10|qingrenjie", serverPointAndOwned("10001"));
		failing.findViewById(R.id.download_button).performClick(); // a failed one can be tried again
		assertTrue(shows(failing, R.drawable.waitdownload));
	}

	private static Bitmap icon(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.download_icon)).getDrawable()).getBitmap();
	}

	@Test
	public void previewsLandOnTheRowsNowShowingTheirTemplates() throws Exception {
		openStore("10001");
		// Positions are taken from live rows so getView can be called for them directly below.
		int zhongqiu = list.getPositionForView(row("中秋团圆")), bundled = list.getPositionForView(row("新年好"));
		int qingrenjie = list.getPositionForView(row("情人节"));
		settle();
		File preview = new File(FeiMiApp.templatePath + "qingrenjie/album.jpg");
		// Deleted so the new row for 情人节 has to fetch its preview again.
		assertTrue(preview.delete());
		// 中秋团圆's row, its preview still loading (it fails), is reused for 新年好; a new row shows 情人节
		View reused = list.getAdapter().getView(zhongqiu, null, list);
		list.getAdapter().getView(bundled, reused, list);
		Bitmap shown = icon(reused);
		View fresh = list.getAdapter().getView(qingrenjie, null, list);
		settle();
		// The late-finishing load for 中秋团圆 must not replace the picture of the template the
		// recycled row now shows.
		assertSame(shown, icon(reused));
		assertTrue(preview.exists());
		// The fresh row ends up showing the fetched preview, not the loading placeholder.
		assertFalse(icon(fresh).sameAs(BitmapFactory.decodeResource(store.getResources(), R.drawable.loading_preview)));
	}

	@Test
	public void reusedRowOfADownloadedTemplateBuysNothing() throws Exception {
		openStore("10002"); // 10 points, owns nothing
		View r = row("情人节");
		// The view built for 情人节 is handed back as convertView for 新年好; the click must act for the
		// template the row shows now.
		list.getAdapter().getView(list.getPositionForView(row("新年好")), r, list)
				.findViewById(R.id.download_button).performClick();
		settle();
		assertEquals(10, Account.getInstance().getPoint());
		// 新年好 is already downloaded, so nothing is bought and 情人节 stays untouched.
		assertFalse(new File(FeiMiApp.templatePath + "qingrenjie/app.xml").exists());
	}
}
