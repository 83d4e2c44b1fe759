/*
 * Robolectric tests that launch GameActivity through EngineHost before each test and finish it
 * after, then drive the engine's static Ge API and the activity's view and lifecycle. They check
 * the results either directly or through the engine events read from EngineHost.events. Input,
 * lifecycle, file, music, sound, text-entry, event and exit behaviour are covered. Ge holds static
 * state shared by every test, so anything a test changes there, such as the frame rate or the
 * listener, can carry into the tests after it.
 */
package com.renrevex.ge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.renrevex.games.falling.aliens.GameActivity;
import com.renrevex.ge.audio.Music;
import com.renrevex.ge.audio.Sound;
import com.renrevex.ge.audio.SoundPlayer;
import com.renrevex.ge.files.Files;
import com.renrevex.ge.system.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	/**
	 * Replaced for each test by start(); finish() ends this same controller.
	 */
	private ActivityController<GameActivity> controller;
	private GameActivity activity;

	@Before
	public void start() {
		controller = EngineHost.launch(GameActivity.class);
		activity = controller.get();
	}

	@After
	public void finish() throws Exception {
		// Resets the static frame rate that maxFpsSetsTheFrameLength lowers to 30, so later tests
		// run at 60 again.
		Ge.setMaxFPS(60);
		EngineHost.finish(controller);
	}

	/**
	 * Turns matching events into strings such as touchDown{pointer=3, x=10, y=20}; the TreeMap
	 * sorts attributes by key, so the expected strings do not depend on the order the engine added
	 * them.
	 */
	private static List<String> seen(String prefix) {
		List<String> seen = new ArrayList<String>();
		// The list's own monitor is held while iterating, so any writer that locks the same object
		// cannot add to it mid-loop.
		synchronized (EngineHost.events) {
			for (Event event : EngineHost.events) {
				if (event.getName().startsWith(prefix)) {
					seen.add(event.getName() + new TreeMap<String, String>(event.getAttributes()));
				}
			}
		}
		return seen;
	}

	/**
	 * Runs the tasks queued on the main looper, such as dialogs and finish calls posted to the UI
	 * thread, so their effects exist before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls every 10 ms for at most 500 tries, about 5 seconds, and returns quietly on timeout,
	 * leaving the caller's next assertion to report the failure.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void startsFullScreenAndRendersFrames() throws Exception {
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		// subList(0, 5) throws unless at least five render events came back, so this proves frames
		// keep arriving.
		assertEquals(5, EngineHost.await("render", 5).subList(0, 5).size());
		// A second onSurfaceCreated by hand must still leave exactly one create and one resize
		// event, the resize carrying the 480 by 800 surface.
		EngineHost.renderer(activity.view).onSurfaceCreated(null, null);
		assertEquals(Arrays.asList("create{}"), seen("create"));
		assertEquals(Arrays.asList("resize{height=800, width=480}"), seen("resize"));
	}

	@Test
	public void lifecycleReachesTheEngineOnTheFrameThread() throws Exception {
		EngineHost.await("resume", 1);
		// Synchronized because the listener adds from the frame thread while this thread reads the
		// size.
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		// Render events are skipped since one arrives every frame and would swamp the list.
		Ge.setEventListener(event -> {
			if (!event.getName().equals("render")) {
				calls.add(event.getName() + "@" + Thread.currentThread().getName());
			}
		});
		controller.pause();
		controller.resume();
		waitFor(() -> calls.size() >= 2);
		EngineHost.finish(controller);
		// Finishing the activity must pause the engine before disposing it, and every call must
		// run on the thread named GL frames.
		waitFor(() -> calls.size() >= 4);
		assertEquals(Arrays.asList("pause@GL frames", "resume@GL frames", "pause@GL frames", "dispose@GL frames"), calls);
	}

	@Test
	public void afterScreenOffOnlyUserPresentResumes() throws Exception {
		EngineHost.await("resume", 1);
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		controller.pause().resume();
		// Gives the frame thread time to post a resume if one were coming; after SCREEN_OFF, the
		// activity's own resume must not reach the engine.
		Thread.sleep(200);
		assertEquals(1, EngineHost.named("resume").size());
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertEquals(2, EngineHost.await("resume", 2).size());
	}

	@Test
	public void maxFpsSetsTheFrameLength() throws Exception {
		Ge.setMaxFPS(30);
		// 1000 / 30 is 33.3, kept as 33 ms per frame.
		assertEquals(33, Ge.maxFrameTime);
		EngineHost.await("render", 2);
		int before = EngineHost.named("render").size();
		Thread.sleep(500);
		List<Event> renders = EngineHost.named("render");
		int frames = renders.size() - before;
		// At 33 ms a frame, 500 ms holds about 15 frames; 3 to 16 leaves room for a slow test
		// machine.
		assertTrue(frames + " frames", frames >= 3 && frames <= 16);
		float delta = Float.parseFloat(renders.get(renders.size() - 1).getAttribute("deltaTime"));
		// deltaTime is in seconds, so about 0.033 is expected; the bounds allow for scheduling
		// jitter.
		assertTrue(delta + " s", delta > 0.025 && delta < 1);
	}

	/**
	 * Pointer i gets id 3 + 4i at (10 + 20i, 20 + 20i), so pointer 0 is id 3 at (10, 20) and
	 * pointer 1 is id 7 at (30, 40).
	 */
	private static MotionEvent touch(int action, int pointers) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = 3 + 4 * i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + 20 * i;
			coords[i].y = 20 + 20 * i;
		}
		return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchReportsEachPointersIdAndPosition() {
		// Pointer index 1 shifted into the action's index bits, so POINTER_DOWN and POINTER_UP
		// name the second pointer.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		activity.view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
		activity.view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 2));
		activity.view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2));
		activity.view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 2));
		activity.view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1));
		// Down and up events report only the pointer the action names, while a move reports every
		// pointer.
		assertEquals(Arrays.asList("touchDown{pointer=3, x=10, y=20}", "touchDown{pointer=7, x=30, y=40}",
				"touchDrag{pointer=3, x=10, y=20}", "touchDrag{pointer=7, x=30, y=40}",
				"touchUp{pointer=7, x=30, y=40}", "touchUp{pointer=3, x=10, y=20}"), seen("touch"));
	}

	@Test
	public void keysReachTheEngineAndOnlyBackAndMenuAreConsumed() {
		// An ordinary key is passed on unconsumed; 29, 4 and 82 are Android's key codes for A,
		// BACK and MENU.
		assertFalse(activity.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(activity.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals(Arrays.asList("keyDown{keyCode=29}", "keyUp{keyCode=4}", "keyDown{keyCode=82}"), seen("key"));
	}

	@Test
	public void typedTextReachesTheEngine() {
		// The dialog is built on the UI thread, hence the idle before looking for it.
		Ge.startTyping("abc");
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
		// The content's first child is a row holding the text field at index 0 and the confirm
		// button at index 1.
		ViewGroup row = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		EditText input = (EditText) row.getChildAt(0);
		assertEquals("abc", input.getText().toString());
		input.setText("abcd");
		// Confirming sends the edited text, abcd, and closes the dialog.
		row.getChildAt(1).performClick();
		assertFalse(dialog.isShowing());
		Ge.startTyping("x");
		idle();
		// The same dialog object is shown again rather than a new one.
		assertTrue(dialog.isShowing());
		// Closing with stopTyping also reports the field's current text, x, as the expected events
		// show.
		Ge.stopTyping();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("textTyped{text=abcd}", "textTyped{text=x}"), seen("text"));
	}

	@Test
	public void filesReadAssetsAndWriteExternalFiles() {
		// Internal files are read from the app's assets; this one is 23 bytes.
		assertEquals("Hello from the assets.\n", Ge.readFileAsString(Files.LOCATION_INTERNAL, "hello.txt"));
		assertEquals(23, Ge.readFileAsByteArray(Files.LOCATION_INTERNAL, "hello.txt").length);
		byte[] data = { 1, 2, 3 };
		String path = "saves/slot1/game.dat";
		// The missing saves/slot1 folders are created by the write.
		assertTrue(Ge.writeFileFromByteArray(Files.LOCATION_EXTERNAL, path, data));
		assertArrayEquals(data, Ge.readFileAsByteArray(Files.LOCATION_EXTERNAL, path));
		assertTrue(Ge.fileExists(Files.LOCATION_EXTERNAL, path));
		assertTrue(Ge.fileIsDirectory(Files.LOCATION_EXTERNAL, "saves/slot1"));
		assertFalse(Ge.fileIsDirectory(Files.LOCATION_EXTERNAL, path));
		assertTrue(Ge.fileLastModified(Files.LOCATION_EXTERNAL, path) > 0);
		assertTrue(Ge.fileDelete(Files.LOCATION_EXTERNAL, path));
		assertFalse(Ge.fileExists(Files.LOCATION_EXTERNAL, path));
	}

	@Test
	public void fileErrorsGiveFalseEmptyOrNull() {
		// Internal files are read-only, so writing or deleting one reports false.
		assertFalse(Ge.writeFileFromByteArray(Files.LOCATION_INTERNAL, "hello.txt", new byte[1]));
		assertFalse(Ge.fileDelete(Files.LOCATION_INTERNAL, "hello.txt"));
		assertFalse(Ge.fileExists(Files.LOCATION_INTERNAL, "missing.txt"));
		// An unknown location such as 7 gives an empty array, not null.
		assertEquals(0, Ge.readFileAsByteArray(7, "hello.txt").length);
		assertEquals(0, Ge.readFileAsByteArray(Files.LOCATION_EXTERNAL, "missing.bin").length);
		// A missing file read as text gives null, while read as bytes it gives an empty array.
		assertNull(Ge.readFileAsString(Files.LOCATION_EXTERNAL, "missing.txt"));
		assertTrue(Ge.writeFileFromByteArray(Files.LOCATION_EXTERNAL, "a.dat", new byte[1]));
		// Once storage is unmounted, even a file written just before can no longer be read or
		// written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertNull(Ge.readFileAsString(Files.LOCATION_EXTERNAL, "a.dat"));
		assertFalse(Ge.writeFileFromByteArray(Files.LOCATION_EXTERNAL, "a.dat", new byte[1]));
	}

	@Test
	public void musicPlaysPausesStopsAndPausesWithTheActivity() {
		// Every media source reports a 1000 ms duration and prepares without delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Ge.writeFileFromByteArray(Files.LOCATION_EXTERNAL, "song.ogg", new byte[8]);
		Music asset = new Music();
		Music external = new Music();
		asset.load(Files.LOCATION_INTERNAL, "music.ogg");
		external.load(Files.LOCATION_EXTERNAL, "song.ogg");
		// The private player fields are read so the real MediaPlayer state can be checked.
		MediaPlayer player = ReflectionHelpers.getField(asset, "player");
		MediaPlayer other = ReflectionHelpers.getField(external, "player");
		asset.play(true);
		assertTrue(player.isPlaying() && player.isLooping());
		asset.pause();
		assertFalse(player.isPlaying());
		asset.stop();
		// Playing again after stop must work, so stop leaves the player ready to restart.
		asset.play(false);
		assertTrue(player.isPlaying());
		asset.setVolume(0.5f);
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
		external.play(false);
		Music.pauseAll();
		assertFalse(player.isPlaying() || other.isPlaying());
		asset.play(true);
		// Pausing the activity pauses music that is playing.
		controller.pause();
		assertFalse(player.isPlaying());
		controller.resume();
		asset.dispose();
		external.dispose();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		Music bad = new Music();
		try {
			// An unknown location makes load throw; the finally block shows dispose must still
			// cope after a failed load.
			bad.load(7, "music.ogg");
			fail();
		} catch (IllegalStateException expected) {
		} finally {
			bad.dispose();
		}
	}

	@Test
	public void soundsTakeFreeVoicesAndAreDroppedWhenAllAreBusy() throws Exception {
		ShadowShortAudioTrack.samples.set(0);
		// A 100-sample sound runs to the end first, so every voice is free before the busy case.
		new Sound(new short[100]).play(1f);
		waitFor(() -> ShadowShortAudioTrack.samples.get() >= 100);
		Thread.sleep(100);
		// From here every write blocks until the latch opens, keeping each started voice busy.
		ShadowShortAudioTrack.hold = new CountDownLatch(1);
		for (int i = 0; i < 17; i++) {
			new Sound(new short[10]).play(1f);
		}
		ShadowShortAudioTrack.hold.countDown();
		Thread.sleep(300);
		// 100 + 16 * 10 = 260: sixteen of the seventeen sounds played, and the one that found no
		// free voice was dropped.
		assertEquals(100 + 16 * 10, ShadowShortAudioTrack.samples.get());
		// A negative error makes every write return it at once.
		ShadowShortAudioTrack.error = AudioTrack.ERROR_DEAD_OBJECT;
		SoundPlayer voice = new SoundPlayer(44100, true);
		voice.prepare(new short[11], 1f);
		Thread writer = new Thread(voice);
		// A daemon, so a writer that never stops cannot keep the test JVM alive.
		writer.setDaemon(true);
		writer.start();
		writer.join(2000);
		boolean writing = writer.isAlive();
		// Reset before asserting, so a failure here leaves the shared static clear for later
		// tests.
		ShadowShortAudioTrack.error = 0;
		assertFalse(writing || voice.isPlaying);
	}

	@Test
	public void eventsReachTheListenerOnceOneIsSet() throws Exception {
		EngineHost.await("resume", 1);
		final List<Event> got = new ArrayList<Event>();
		// With no listener set, the lost event must go nowhere and not reach the listener set
		// later.
		Ge.setEventListener(null);
		Ge.receiveEventFromApplication(new Event("lost"));
		Ge.setEventListener(event -> {
			if (!event.getName().equals("render")) {
				got.add(event);
			}
		});
		Event score = new Event("Score");
		score.addAttribute("points", "10");
		score.addAttribute("level", "2");
		Ge.sendEventToApplication(score);
		// Delivery runs on the calling thread, since the list is checked at once, and passes the
		// same Event object.
		assertEquals(Arrays.asList(score), got);
		assertEquals("10", score.getAttribute("points"));
		assertTrue(score.hasAttribute("level") && !score.hasAttribute("time"));
		assertEquals(2, score.getAttributesSize());
		// Each row is a name and value pair; maps are compared so the pairs may come in any order.
		String[][] array = score.getAttributesAsArray();
		assertEquals(new TreeMap<String, String>(score.getAttributes()),
				new TreeMap<String, String>(java.util.Map.of(array[0][0], array[0][1], array[1][0], array[1][1])));
	}

	@Test
	public void exitFinishesOnTheUiThreadAndVibrateReachesTheVibrator() throws Exception {
		Ge.vibrate(40);
		assertEquals(40, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// Exit is called from a thread other than the UI thread; the activity finishes only once
		// the main looper runs the posted work.
		Thread exit = new Thread(Ge::exit);
		exit.start();
		exit.join();
		assertFalse(activity.isFinishing());
		idle();
		assertTrue(activity.isFinishing());
	}
}
