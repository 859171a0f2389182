/*
 * Robolectric tests for making an album: which template opens on entry or after choosing from the
 * store, one page WebView per template page, choosing device photos with a limit and ways to undo
 * a pick, and Bimp.cutPartImage's centre crop. The Media provider serves the static rows list,
 * which photo() fills while it writes real PNG files to external storage. Before each test, setUp
 * clears the rows, starts the stub server, registers the provider and launches the app. Picks are
 * held in Bimp.drr, which several tests check directly.
 */
package com.example.testpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmenia.feimi.ActivityMain;
import com.melmenia.feimi.FeiMiApp;
import com.melmenia.feimi.R;
import com.melmenia.feimi.TestSupport;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubServer;

/** Jobs 9 and 10: make from a template; choose the device's pictures and cut them in. */
@RunWith(RobolectricTestRunner.class)
public class MakeTest {
	/**
	 * Static so the provider, which Robolectric creates itself, sees the rows photo() adds; each
	 * row is id, file path, bucket id and bucket name, and setUp clears the list.
	 */
	private static final ArrayList<Object[]> rows = new ArrayList<Object[]>();
	private StubServer server;
	private FeiMiApp app;

	/** The host's part: the media provider listing the device's photos. */
	public static class Media extends ContentProvider {
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Projection, selection and sort order are ignored, so every query gets all rows in
			// the order they were added.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "bucket_id", "bucket_display_name" });
			for (Object[] row : rows)
				c.addRow(row);
			return c;
		}
		/**
		 * The write methods do nothing, since the app only queries this provider here.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		TestSupport.resetState();
		rows.clear();
		server = TestSupport.startServer();
		// "media" is the authority of the platform's media store URIs, so the app's photo queries
		// reach Media.
		Robolectric.setupContentProvider(Media.class, "media");
		TestSupport.launch();
		// FeiMiApp.self is read only after launch, so it refers to the instance the app started.
		app = FeiMiApp.self;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A photo in bucket: stripes of the colours along its longer side. */
	private static String photo(String bucket, int w, int h, int... colors) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// The colour index is the pixel's place along the longer side scaled to the number of
		// colours: with w=300 and three colours, x 0–99 gives 0, 100–199 gives 1 and 200–299 gives
		// 2.
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, colors[w >= h ? x * colors.length / w : y * colors.length / h]);
		// Naming the file after the current row count makes names unique and keeps each one equal
		// to its row's _id.
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + bucket + "/" + rows.size() + ".png");
		f.getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
		// The bucket id is the hash of the bucket name, so photos in the same folder share it.
		rows.add(new Object[] { rows.size(), f.getPath(), bucket.hashCode(), bucket });
		return f.getPath();
	}

	private static String size(String path) throws Exception {
		BufferedImage img = ImageIO.read(new File(path));
		return img.getWidth() + "x" + img.getHeight();
	}

	/** Each page of the current template in a WebView based on its folder. */
	private void assertShowsPages(Activity produce) {
		Template t = app.currentTemplate;
		ViewGroup pages = (ViewGroup) produce.findViewById(R.id.producePagesLayout);
		// There is one WebView for each page of the template.
		assertEquals(t.getPages().size(), pages.getChildCount());
		for (int i = 0; i < pages.getChildCount(); i++) {
			Page page = t.getPage(i);
			// A page counts as filled when no placeholder is left and its first picture's name
			// appears in the HTML.
			assertFalse(page.pageContent.contains("replacethiswith"));
			assertTrue(page.pageContent.contains(page.getPictures().get(0).name));
			ShadowWebView.LoadDataWithBaseURL d = shadowOf((WebView) pages.getChildAt(i)).getLastLoadDataWithBaseURL();
			assertEquals(page.pageContent, d.data);
			// The base URL is the template's folder, so relative picture names resolve inside it.
			assertEquals("file://" + FeiMiApp.templatePath + t.getTemplateName() + "/", d.baseUrl);
		}
	}

	private Activity produce(String template) {
		// isNewCreate and gotoTemplate choose a new album built on the named template.
		Intent i = new Intent(app, ActivityProduce.class).putExtra("isNewCreate", true).putExtra("gotoTemplate", template);
		return Robolectric.buildActivity(ActivityProduce.class, i).setup().get();
	}

	/** Produce -> 换图 -> the first bucket -> ActivityChooseImage with its grid laid out. */
	private ActivityChooseImage choose(Activity produce) {
		// The change-pictures button opens the bucket list, and the first bucket is then opened
		// from it.
		produce.findViewById(R.id.produce_change_pics).performClick();
		return firstBucket(TestSupport.startNext(produce));
	}

	private ActivityChooseImage firstBucket(Activity buckets) {
		GridView bg = (GridView) buckets.findViewById(R.id.bucketsgridview);
		assertTrue(TestSupport.waitFor(() -> bg.getChildCount() > 0));
		// The first bucket is opened; in chooseAndCutPictures that bucket holds the three Camera
		// photos.
		bg.performItemClick(bg.getChildAt(0), 0, 0);
		ActivityChooseImage choose = (ActivityChooseImage) TestSupport.startNext(buckets);
		GridView grid = (GridView) choose.findViewById(R.id.chooseimagegridview);
		// The wait lasts until every cell is laid out, so tap can reach any item through
		// getChildAt.
		assertTrue(TestSupport.waitFor(() -> grid.getChildCount() == grid.getCount()));
		return choose;
	}

	private static void tap(Activity choose, int... items) {
		// getChildAt is a visible position, and it matches the item index only because the whole
		// grid is laid out.
		for (int i : items)
			((GridView) choose.findViewById(R.id.chooseimagegridview)).getChildAt(i).performClick();
	}

	private static ViewGroup strip(Activity choose) {
		return (ViewGroup) choose.findViewById(R.id.chooseimageHorizontalScrollViewLinearLayout);
	}

	@Test
	public void makeOpensTemplate() {
		// Home's make button needs a logged-in user, otherwise it would open quick login.
		TestSupport.loginAs(app, "10001");
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.main_make_bt).performClick();
		Activity produce = TestSupport.startNext(main);
		// none chosen: the first downloaded one
		assertEquals("xinnianhao", app.currentTemplate.getTemplateName());
		assertShowsPages(produce);

		produce.findViewById(R.id.produce_templates).performClick();
		Activity store = TestSupport.startNext(produce);
		ListView list = (ListView) store.findViewById(R.id.downloadListview);
		// The store's list is filled from the server asynchronously.
		assertTrue(TestSupport.waitFor(() -> list.getChildCount() > 2));
		// Tapping the row titled 爱情宣言 leads back to Produce with template yiluyouni.
		for (int i = 0; i < list.getChildCount(); i++)
			if ("爱情宣言".equals(((TextView) list.getChildAt(i).findViewById(R.id.download_title)).getText().toString()))
				list.getChildAt(i).performClick();
		// Opening the chosen template happens asynchronously, so the next activity is awaited.
		assertTrue(TestSupport.waitFor(() -> shadowOf(store).peekNextStartedActivity() != null));
		produce = TestSupport.startNext(store);
		assertEquals("yiluyouni", app.currentTemplate.getTemplateName());
		assertShowsPages(produce);
	}

	@Test
	public void chooseAndCutPictures() throws Exception {
		photo("Camera", 400, 300, Color.RED);
		photo("Camera", 200, 400, Color.GREEN);
		photo("Camera", 1600, 1200, Color.BLUE);
		// A fourth photo goes into a second bucket and must not appear in the Camera grid.
		photo("Screenshots", 100, 200, Color.BLACK);
		Activity produce = produce("xinnianhao");
		Template t = app.currentTemplate;
		ActivityChooseImage choose = choose(produce);
		assertEquals(3, ((GridView) choose.findViewById(R.id.chooseimagegridview)).getCount());
		// Two picks when the template needs three: done is refused, and the toast counts the one
		// still missing.
		tap(choose, 0, 1);
		choose.findViewById(R.id.chooseimage_done).performClick();
		assertEquals("请选择3张图片,还差1张", ShadowToast.getTextOfLatestToast());
		tap(choose, 2);
		choose.findViewById(R.id.chooseimage_done).performClick();
		assertTrue(TestSupport.waitFor(() -> shadowOf(choose).peekNextStartedActivity() != null));
		produce = TestSupport.startNext(choose);
		// The same Template object is updated in place rather than replaced.
		assertSame(t, app.currentTemplate);
		// The picks are cleared once they have been used.
		assertTrue(Bimp.drr.isEmpty());

		HashSet<String> files = new HashSet<String>();
		String dir = FeiMiApp.templatePath + "xinnianhao/";
		for (Page page : t.getPages()) {
			for (Picture pic : page.getPictures()) {
				// Each picture now points to a cut copy under tempDiy/ with the size of its
				// original slot image, and no page still names the original.
				assertTrue(pic.name.startsWith("tempDiy/"));
				assertFalse(page.pageContent.contains(pic.origName));
				assertEquals(size(dir + pic.origName), size(dir + pic.name));
				files.add(pic.name);
			}
		}
		// Three pictures give three distinct cut files.
		assertEquals(3, files.size());
		assertShowsPages(produce);
	}

	@Test
	public void pickLimitAndUnpick() throws Exception {
		for (int i = 0; i < 5; i++)
			photo("Camera", 300, 200, Color.GRAY);
		Activity produce = produce("xinnianhao");
		ActivityChooseImage choose = choose(produce);
		TextView tip = (TextView) choose.findViewById(R.id.chooseImageTipTxt);
		// The number in brackets is how many picks are left: three picks leave 0, and after the
		// two unpicks below it reads 2.
		tap(choose, 0, 1, 2);
		assertEquals("选择3张图片(0)", tip.getText().toString());
		// A fourth pick is refused with a toast, and the strip keeps three entries.
		tap(choose, 3);
		assertTrue(TestSupport.waitFor(() -> "已达最大选择张数".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(3, strip(choose).getChildCount());

		// a second tap unpicks, as does the close button in the strip
		tap(choose, 1);
		// The tap above unpicked photo 1; closing the strip's first entry unpicks photo 0, so only
		// photo 2 is left.
		strip(choose).getChildAt(0).findViewById(R.id.chooseimage_close_image).performClick();
		assertEquals("[" + rows.get(2)[1] + "]", Bimp.drr.toString());
		assertEquals(1, strip(choose).getChildCount());
		assertEquals("选择3张图片(2)", tip.getText().toString());
		GridView grid = (GridView) choose.findViewById(R.id.chooseimagegridview);
		// The selected mark on the grid clears asynchronously, while photo 2's mark stays visible.
		assertTrue(TestSupport.waitFor(() -> grid.getChildAt(0).findViewById(R.id.chooseimage_selected).getVisibility() == View.INVISIBLE));
		assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.chooseimage_selected).getVisibility());

		// back to the buckets keeps the picks; in again from Produce starts afresh
		choose.findViewById(R.id.chooseimage_back).performClick();
		Activity buckets = TestSupport.startNext(choose);
		assertEquals(1, Bimp.drr.size());
		// in again: the strip is rebuilt, and its close mark also clears the grid's mark
		choose = firstBucket(buckets);
		strip(choose).getChildAt(0).findViewById(R.id.chooseimage_close_image).performClick();
		assertTrue(Bimp.drr.isEmpty());
		GridView again = (GridView) choose.findViewById(R.id.chooseimagegridview);
		assertTrue(TestSupport.waitFor(() -> again.getChildAt(2).findViewById(R.id.chooseimage_selected).getVisibility() == View.INVISIBLE));
		choose.findViewById(R.id.chooseimage_back).performClick();
		buckets = TestSupport.startNext(choose);
		// Going back out to Produce and choosing again starts with no picks.
		buckets.findViewById(R.id.buckets_back).performClick();
		produce = TestSupport.startNext(buckets);
		choose(produce);
		assertTrue(Bimp.drr.isEmpty());
	}

	@Test
	public void cutKeepsCentreAndSize() throws Exception {
		// Striped wide and tall photos, red-green-blue, put green in the middle; the plain green
		// 1600x1200 photo tests scaling down a large image.
		for (String path : new String[] { photo("Camera", 300, 100, Color.RED, Color.GREEN, Color.BLUE),
				photo("Camera", 100, 600, Color.RED, Color.GREEN, Color.BLUE), photo("Camera", 1600, 1200, Color.GREEN) }) {
			// Green corners prove the cut is taken from the centre: 300x100 scaled to cover 60x80
			// is 240x80, and its centre 60 columns (90–150) lie inside the green stripe (80–160).
			Bitmap cut = Bimp.cutPartImage(app, Uri.fromFile(new File(path)), 60, 80);
			assertEquals("60x80", cut.getWidth() + "x" + cut.getHeight());
			assertEquals(Color.GREEN, cut.getPixel(0, 0));
			assertEquals(Color.GREEN, cut.getPixel(59, 79));
		}
	}
}
