/*
 * Tests GameSelector under SelectorRunner against a local HttpServer serving two apk bodies of
 * seeded random bytes and a red PNG for every other path. Each answer sends its first half,
 * flushes, then waits on a latch, pictures for .png paths and gate for the rest, so a test can
 * hold a download or picture mid-way. Range headers are logged in ranges to check where a download
 * started, and the downapp preferences are written before the activity is set up.
 */
package com.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(SelectorRunner.class)
public class GameSelectorTest {
	/**
	 * The lengths match the sizes 30000 and 50000 given in the downapp entries; fixed seeds make
	 * the bytes repeatable.
	 */
	private final byte[] alpha = new byte[30000];
	private final byte[] beta = new byte[50000];
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean missing;
	/**
	 * A count of zero lets every await return at once; a test that holds answers swaps in a latch
	 * of one before clicking.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);
	/**
	 * Holds every picture answer half sent until counted down, so the default image can be checked
	 * first.
	 */
	private final CountDownLatch pictures = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private ActivityController<GameSelector> controller;
	private GameSelector selector;

	/** Serves a.apk (a 404 page while missing), b.apk and the pictures, answering Range requests; the second half of each answer waits for its gate. */
	@Before
	public void start() throws Exception {
		new java.util.Random(1).nextBytes(alpha);
		new java.util.Random(2).nextBytes(beta);
		Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, picture);
		final byte[] png = picture.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/a.apk") ? alpha : path.equals("/b.apk") ? beta : png;
			String range = exchange.getRequestHeaders().getFirst("Range");
			// While missing, a.apk answers 404 with a short page, so a length request gets no 200.
			if (missing && path.equals("/a.apk")) {
				exchange.sendResponseHeaders(404, 13);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write("404 Not Found".getBytes());
				}
				return;
			}
			int from = 0, to = body.length - 1;
			if (range != null) {
				ranges.add(path + " " + range);
				// Parses bytes=from-to; bytes=15000-49999 gives a 35000-byte answer whose first
				// 17500 bytes go out before the gate, up to half 32500.
				String[] bounds = range.substring("bytes=".length()).split("-");
				from = Integer.parseInt(bounds[0]);
				to = Integer.parseInt(bounds[1]);
			}
			exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
			try (OutputStream out = exchange.getResponseBody()) {
				int half = from + (to - from + 1) / 2;
				out.write(body, from, half - from);
				out.flush();
				(path.endsWith(".png") ? pictures : gate).await();
				out.write(body, half, to + 1 - half);
			} catch (Exception e) {
				exchange.close();
			}
		});
		// A cached pool gives each exchange its own thread, so one held answer does not block the
		// others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The title and description fields show up in the rows; the third entry is the one the
		// list leaves out.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("downapp1", "com.example.a::Alpha::" + base + "/a.apk::" + base + "/a.png::30000::First game::0")
				.putString("downapp2", "com.example.b::Beta::" + base + "/b.apk::" + base + "/b.png::50000::Second game::0")
				.putString("downapp3", "com.sgfreegame.siguozhanjiii1021::Self::" + base + "/s.apk::" + base + "/s.png::1::This app::0")
				.commit();
		controller = Robolectric.buildActivity(GameSelector.class).setup();
		selector = controller.get();
	}

	@After
	public void stop() {
		gate.countDown();
		pictures.countDown();
		server.stop(0);
	}

	private static View row(GameSelector selector, int position) {
		// Builds a fresh row view each call, so it reflects the adapter's state at that call.
		return selector.myAdapter.getView(position, null, (ListView) selector.findViewById(GameSelector.listView1));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int progress(GameSelector selector, int position) {
		return ((ProgressBar) row(selector, position).findViewById(GameSelector.listprogressBar1)).getProgress();
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for up to 1000 tries, about ten seconds, then asserts once more.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void idle() {
		// Runs the main-looper tasks due within the next second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void listsEachGameButItsOwnApp() {
		// Three entries give two rows: the entry with the selector's own package is left out.
		assertEquals(2, selector.myAdapter.getCount());
		View row = row(selector, 1);
		assertEquals("Beta", text(row, GameSelector.listtitle));
		assertEquals("Second game", text(row, GameSelector.listdest));
		assertEquals("大小:50.0M", text(row, GameSelector.listsize));
		assertEquals(0, progress(selector, 1));
		assertEquals("下载", text(row, GameSelector.listbutton1));
	}

	@Test
	public void tappingARowDownloadsTheFileAndOpensTheInstaller() throws Exception {
		ListView list = selector.findViewById(GameSelector.listView1);
		list.performItemClick(row(selector, 0), 0, 0);
		waitUntil(() -> progress(selector, 0) == 100);
		File file = new File(GameSelector.SD_PATH, "Alpha");
		assertArrayEquals(alpha, Files.readAllBytes(file.toPath()));
		// Idles so posted updates reach the row and the install screen is started before they are
		// checked.
		idle();
		assertEquals("安装", text(row(selector, 0), GameSelector.listbutton1));
		Intent install = shadowOf(selector).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer is opened on a file URI of the downloaded apk.
		assertEquals("file://" + file.getPath(), install.getData().toString());
	}

	@Test
	public void aUrlThatAnswersAnErrorStoresNoPartAndIsDownloadedWholeLater() throws Exception {
		missing = true;
		ListView list = selector.findViewById(GameSelector.listView1);
		list.performItemClick(row(selector, 0), 0, 0);
		// The 404 gives no length, so the button text returns to its first label with nothing
		// stored.
		waitUntil(() -> text(row(selector, 0), GameSelector.listbutton1).equals("下载"));
		assertTrue(GameSelector.dao.getInfos(base + "/a.apk").isEmpty());
		assertEquals(0, progress(selector, 0));
		missing = false;
		list.performItemClick(row(selector, 0), 0, 0);
		waitUntil(() -> progress(selector, 0) == 100);
		// The last ranged request starts at byte 0 and covers the whole body, so nothing from the
		// failed try was reused.
		assertEquals("/a.apk bytes=0-" + (alpha.length - 1), ranges.get(ranges.size() - 1));
		assertArrayEquals(alpha, Files.readAllBytes(Paths.get(GameSelector.SD_PATH, "Alpha")));
	}

	private int stored() {
		return GameSelector.dao.getInfos(base + "/b.apk").get(0).getCompeleteSize();
	}

	@Test
	public void aPausedDownloadGoesOnWhereItStoppedAfterARestart() throws Exception {
		// With the gate shut each part gets only half its answer, so the download is held mid-way.
		gate = new CountDownLatch(1);
		row(selector, 1).findViewById(GameSelector.listbutton1).performClick();
		waitUntil(() -> progress(selector, 1) > 0);
		row(selector, 1).findViewById(GameSelector.listbutton1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("是否暂停下载?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		gate.countDown();
		// After the gate opens, the half-second lets the paused part store its last chunk; the
		// check 200 ms later shows nothing is still writing.
		Thread.sleep(500);
		int stored = stored();
		assertTrue(stored + " stored", stored > 0 && stored < beta.length);
		Thread.sleep(200);
		assertEquals(stored, stored());

		GameSelector again = Robolectric.buildActivity(GameSelector.class).setup().get();
		// A new activity reads progress from the stored parts: 25000 of 50000 bytes stored would
		// show 50.
		assertEquals(stored * 100 / beta.length, progress(again, 1));
		row(again, 1).findViewById(GameSelector.listbutton1).performClick();
		waitUntil(() -> progress(again, 1) == 100);
		// The resumed request asks only for the bytes after the stored count.
		assertEquals("/b.apk bytes=" + stored + "-" + (beta.length - 1), ranges.get(ranges.size() - 1));
		assertArrayEquals(beta, Files.readAllBytes(Paths.get(GameSelector.SD_PATH, "Beta")));
	}

	@Test
	public void aStoredProgressWhoseFileIsGoneStartsAgainFromZero() throws Exception {
		row(selector, 1).findViewById(GameSelector.listbutton1).performClick();
		waitUntil(() -> progress(selector, 1) == 100);
		// Gives the last progress update time to be stored before the file is removed.
		Thread.sleep(100);
		assertTrue(new File(GameSelector.SD_PATH, "Beta").delete());
		GameSelector again = Robolectric.buildActivity(GameSelector.class).setup().get();
		// Stored progress without its file counts as nothing done, and the row offers a fresh
		// download.
		assertEquals(0, progress(again, 1));
		assertEquals("下载", text(row(again, 1), GameSelector.listbutton1));
		row(again, 1).findViewById(GameSelector.listbutton1).performClick();
		waitUntil(() -> progress(again, 1) == 100);
		assertEquals("/b.apk bytes=0-" + (beta.length - 1), ranges.get(ranges.size() - 1));
		assertArrayEquals(beta, Files.readAllBytes(Paths.get(GameSelector.SD_PATH, "Beta")));
	}

	private static int pixel(GameSelector selector) {
		ImageView image = row(selector, 0).findViewById(GameSelector.listimageView1);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void rowPicturesLoadInTheBackgroundAndAreReleasedOnDestroy() throws Exception {
		// Expected top-left pixel of the default image shown while pictures are held.
		int listicon = 0xFF1E88E5;
		assertEquals(listicon, pixel(selector));
		pictures.countDown();
		waitUntil(() -> selector.mbitmapList.size() == 2);
		idle();
		assertEquals(Color.RED, pixel(selector));
		ImageView image = (ImageView) selector.mviewList.get(0);
		Bitmap bitmap = selector.mbitmapList.get(0);
		// Destroying the activity recycles the loaded bitmaps, empties the list and puts the
		// default image back on the view.
		controller.pause().stop().destroy();
		assertTrue(bitmap.isRecycled() && selector.mbitmapList.isEmpty());
		assertEquals(listicon, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
	}
}
