/*
 * Robolectric tests for the album screen, run against a stub server: order of the list, preview
 * download and cache, recycled rows, the empty state, play on a cellular network, share, delete,
 * and Account.sortAlbums. Every test gets a reset state and a fresh stub server in setUp, and
 * tearDown stops that server. The helpers reach the screen through intro, main and login, then
 * poll with TestSupport.waitFor, because the albums and their previews arrive asynchronously.
 * Account's singleton album list is shared by the app and the assertions.
 */
package com.example.testpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melmenia.feimi.R;
import com.melmenia.feimi.TestSupport;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
	/**
	 * The album API on the stub server, called directly to read or change server data without
	 * going through the app.
	 */
	private static final String ALBUMS = "http://albums.example//api/usertemplet.php";
	private StubServer server;

	@Before
	public void setUp() {
		// The reset runs before the server starts, so each test begins from the same static state
		// with its own stub server.
		TestSupport.resetState();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		// Stopping here releases the server before the next test starts another one.
		server.stop();
	}

	// 启动应用，登录后从首页的「我的相册」进入（蜂窝网络）
	private ActivityPhotoAlbum open(String account) {
		Activity intro = TestSupport.launch();
		intro.findViewById(R.id.intro_start_bt).performClick();
		Activity main = TestSupport.startNext(intro);
		// The network is set to cellular before entering, so play() meets the confirmation dialog
		// that cellular playback shows.
		TestSupport.setWifi(false);
		TestSupport.loginAs(main, account);
		main.findViewById(R.id.main_myalbum_bt).performClick();
		// The cast fails at once if the album button opens any other screen.
		return (ActivityPhotoAlbum) TestSupport.startNext(main);
	}

	// 等列表的行和预览图都到位
	private ListView rows(ActivityPhotoAlbum act, int n) {
		ListView list = (ListView) act.findViewById(R.id.myalbumgridview);
		// Rows can appear before their previews, so the wait also needs every album's bitmap to be
		// set.
		assertTrue(TestSupport.waitFor(() -> list.getChildCount() == n
				&& Account.getInstance().getAlbums().stream().allMatch(a -> a.albumBitmap != null)));
		return list;
	}

	private static View row(ListView list, int i, int id) {
		// getChildAt counts the views on screen, so i is a visible position and not an adapter
		// position.
		return list.getChildAt(i).findViewById(id);
	}

	private static Dialog dialogWith(int id) {
		// The wait asks for a dialog that holds the given view, so an older dialog without it is
		// never returned.
		assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(id) != null));
		return ShadowDialog.getLatestDialog();
	}

	private static void toast(String text) {
		// The expected text is also the failure message, so a missed toast names the text that was
		// awaited.
		assertTrue(text, TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void listsNewestFirstAndCachesPreviews() {
		// On the stub server, account 10001 owns three albums.
		ActivityPhotoAlbum act = open("10001");
		ListView list = rows(act, 3);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			titles.add(((TextView) row(list, i, R.id.album_des_title)).getText().toString());
		}
		// The titles must come newest first.
		assertEquals(Arrays.asList("一路有你", "宝贝去哪儿", "新年快乐"), titles);
		// The start-making panel stays hidden while there are albums.
		assertEquals(View.INVISIBLE, act.findViewById(R.id.startmakephotocontainer).getVisibility());
		Album first = Account.getInstance().getAlbums().get(0);
		// 每个相册显示自己的预览图
		assertEquals(3, Account.getInstance().getAlbums().stream().map(a -> a.albumBitmap).distinct().count());
		// Every preview is also written to its cache path.
		for (Album a : Account.getInstance().getAlbums()) {
			assertTrue(new File(a.albumPreviewPathInCache()).exists());
		}
		// 再次进入时读缓存，不再下载
		FileUtils.savePic(Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888), first.albumPreviewPathInCache(),
				Bitmap.CompressFormat.JPEG);
		// The first album's cache file now holds a 7x5 bitmap, so a preview 7 pixels wide on the
		// second visit proves it came from the cache and was not downloaded again.
		act.findViewById(R.id.album_back).performClick();
		Activity main = TestSupport.startNext(act);
		main.findViewById(R.id.main_myalbum_bt).performClick();
		list = rows((ActivityPhotoAlbum) TestSupport.startNext(main), 3);
		Bitmap shown = ((BitmapDrawable) ((ImageView) row(list, 0, R.id.photo_img)).getDrawable()).getBitmap();
		assertEquals(7, shown.getWidth());
		// The same Album object from the first visit now holds the cached bitmap.
		assertEquals(7, first.albumBitmap.getWidth());
	}

	private static Bitmap shown(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.photo_img)).getDrawable()).getBitmap();
	}

	@Test
	public void previewLandsOnTheViewNowShowingItsAlbum() {
		ListView list = rows(open("10001"), 3);
		List<Album> albums = Account.getInstance().getAlbums();
		// The cache files of albums 0 and 2 are removed, so their previews have to be downloaded
		// again and album 0's download is still running when its row view is reused.
		new File(albums.get(0).albumPreviewPathInCache()).delete();
		new File(albums.get(2).albumPreviewPathInCache()).delete();
		// 第 0 行还在下载时被复用去显示第 1 行；另一行显示第 2 行
		View reused = list.getAdapter().getView(0, null, list);
		// The row built for album 0 is passed back as convertView and rebound to album 1 while
		// album 0's download is still pending.
		list.getAdapter().getView(1, reused, list);
		Bitmap second = shown(reused);
		View third = list.getAdapter().getView(2, null, list);
		assertTrue(TestSupport.waitFor(() -> albums.get(0).albumBitmap != null && albums.get(2).albumBitmap != null));
		// The late download of album 0 must not replace what the reused view shows, which is album
		// 1's preview.
		assertSame(second, shown(reused));
		// The fresh view for album 2 gets that album's own downloaded bitmap.
		assertSame(albums.get(2).albumBitmap, shown(third));
	}

	@Test
	public void cachedPreviewLeavesNoFileOpen() throws Exception {
		ListView list = rows(open("10001"), 3);
		// Canonical paths let symbolic links in the descriptor table compare equal to the cached
		// file.
		String cached = new File(Account.getInstance().getAlbums().get(0).albumPreviewPathInCache()).getCanonicalPath();
		list.getAdapter().getView(0, null, list);
		// Each entry of the process's descriptor directory links to an open file, and none of them
		// may still be the cached preview after getView has read it.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(cached.equals(fd.getCanonicalPath()));
		}
	}

	@Test
	public void noAlbumsShowsStartMaking() {
		// Account 10003 has no albums on the stub server.
		ActivityPhotoAlbum act = open("10003");
		View panel = act.findViewById(R.id.startmakephotocontainer);
		assertTrue(TestSupport.waitFor(() -> panel.getVisibility() == View.VISIBLE));
		assertEquals(0, ((ListView) act.findViewById(R.id.myalbumgridview)).getChildCount());
		act.findViewById(R.id.startmakephoto_bt).performClick();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(ActivityProduce.class.getName(), next.getComponent().getClassName());
		// The start button opens ActivityProduce with isNewCreate set to true.
		assertTrue(next.getBooleanExtra("isNewCreate", false));

		// 相册列表读不出（服务器不应答）时同样显示「开始制作」
		server.stop();
		// Clearing the flag makes the new activity fetch the list again instead of reusing the
		// loaded one; with the server stopped, that fetch gets no answer.
		Account.getInstance().didGetAlbumFromServer = false;
		// setup() takes the activity through create, start and resume, which is enough to trigger
		// the fetch.
		View again = Robolectric.buildActivity(ActivityPhotoAlbum.class).setup().get()
				.findViewById(R.id.startmakephotocontainer);
		assertTrue(TestSupport.waitFor(() -> again.getVisibility() == View.VISIBLE));
	}

	// 蜂窝网络下先确认，再弹出预览
	private PopupWindow play(ListView list) {
		// The previous alert is kept so the wait below detects a new dialog and not a leftover
		// one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		row(list, 0, R.id.btn_play).performClick();
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
		// The positive button confirms playing over the cellular network, and only then does the
		// preview popup show.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.waitFor(() -> {
			PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return p != null && p.isShowing();
		}));
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void playOpensPreviewAndCloseOrBackShutsIt() {
		ActivityPhotoAlbum act = open("10001");
		ListView list = rows(act, 3);
		Album first = Account.getInstance().getAlbums().get(0);
		PopupWindow popup = play(list);
		WebView web = (WebView) popup.getContentView().findViewById(R.id.albumpreviewWebView);
		// The preview WebView loads the album's burl.
		assertEquals(first.burl, shadowOf(web).getLastLoadedUrl());
		popup.getContentView().findViewById(R.id.closepreview_bt).performClick();
		assertFalse(popup.isShowing());

		popup = play(list);
		// Back closes the popup and leaves the activity running.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(popup.isShowing());
		assertFalse(act.isFinishing());
	}

	@Test
	public void shareReachesWeChatInstalledCheck() {
		ListView list = rows(open("10001"), 3);
		// The test environment has no WeChat client, so its button in the share dialog ends with
		// the install prompt and a closed dialog.
		row(list, 0, R.id.btn_share).performClick();
		Dialog share = dialogWith(R.id.weixinbt);
		share.findViewById(R.id.weixinbt).performClick();
		toast("请安装微信客户端");
		assertFalse(share.isShowing());
	}

	@Test
	public void deleteRemovesOnServerAndListElseFails() {
		ListView list = rows(open("10001"), 3);
		// The query string that lists this user's albums on the server.
		String get = "type=get&id=" + Account.getInstance().getId();
		row(list, 0, R.id.btn_del).performClick();
		dialogWith(R.id.suredel_bt).findViewById(R.id.suredel_bt).performClick();
		toast("删除相册成功");
		// After the delete the list holds two albums and 9003 moves to the top, so the album
		// removed was 9002, which the server no longer lists either.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("9003", Account.getInstance().getAlbums().get(0).usertempletid);
		assertFalse(HttpRequest.sendGet(ALBUMS, get).contains("9002"));

		// 服务器上已没有的相册
		HttpRequest.sendGet(ALBUMS, "type=del&usertempletid=9003&id=" + Account.getInstance().getId());
		// Album 9003 was removed on the server directly, so the app's list is stale and still
		// shows two rows; deleting that row then gets a failure reply.
		assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 2));
		row(list, 0, R.id.btn_del).performClick();
		dialogWith(R.id.suredel_bt).findViewById(R.id.suredel_bt).performClick();
		toast("删除相册失败");
		// A failed delete leaves the adapter's count unchanged.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void sortPutsNewestFirstAndSkipsInvalidDates() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String[] times = { "2015-01-20 10:15:00", "坏日期", "2015-03-08 09:30:00", "2015-02-14 11:00:00" };
		for (int i = 0; i < times.length; i++) {
			Album a = new Album();
			a.usertempletid = "" + i;
			a.createtime = times[i];
			// The second string cannot be parsed, so its createDate stays null; sortAlbums has to
			// cope with it and logs under the INVALID DATE tag.
			try {
				a.createDate = format.parse(times[i]);
			} catch (ParseException e) {
			}
			Account.getInstance().addNewCreateAlbum(RuntimeEnvironment.getApplication(), a);
		}
		Account.getInstance().sortAlbums();
		List<String> ids = new ArrayList<>();
		for (Album a : Account.getInstance().getAlbums()) {
			if (a.createDate != null) {
				ids.add(a.usertempletid);
			}
		}
		// Of the parsed times, ids 2, 3 and 0 run from latest to earliest; the album with a null
		// date is left out of this check but is still in the list.
		assertEquals(Arrays.asList("2", "3", "0"), ids);
		assertEquals(4, Account.getInstance().getAlbums().size());
		assertFalse(ShadowLog.getLogsForTag("INVALID DATE").isEmpty());

		// 32 个相册，创建时间有重复：照样排好
		Account.getInstance().getAlbums().clear();
		// Thirty-two albums with many equal dates test a sort that has to stay consistent when
		// there are ties.
		for (int i = 0; i < 32; i++) {
			Album a = new Album();
			a.usertempletid = "" + i;
			// i % 3 gives only the times 0, 1000 and 2000 ms, so ids 0, 3, 6 and so on all share
			// time 0.
			a.createDate = new Date(i % 3 * 1000L);
			Account.getInstance().addNewCreateAlbum(RuntimeEnvironment.getApplication(), a);
		}
		Account.getInstance().sortAlbums();
		// Each neighbouring pair must not go up in time; equal times may sit next to each other.
		for (int i = 1; i < 32; i++) {
			Album a = Account.getInstance().getAlbums().get(i - 1), b = Account.getInstance().getAlbums().get(i);
			assertFalse(a.createDate.before(b.createDate));
		}
	}
}
