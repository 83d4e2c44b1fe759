package com.renrevex.ge;

import android.opengl.GLSurfaceView;
import android.os.Environment;

import com.renrevex.ge.system.Event;
import com.renrevex.ge.system.EventListener;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's part of running the engine under Robolectric, for the launcher and the tests.
 * Robolectric starts GLSurfaceView's thread but never gives it a surface, so nothing calls the
 * renderer and GeActivity.onPause would wait for ever: play() calls the GeView's renderer as that
 * thread would, on a thread of its own. record() keeps each event that the engine hands back and
 * passes it on to the listener that the activity set.
 */
public class EngineHost {
	public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
	private static volatile boolean playing;
	private static Thread frames;

	/**
	 * Creates, starts and resumes the activity with the frames played and the events recorded, on a
	 * phone whose external storage is mounted.
	 */
	public static <T extends GeActivity> ActivityController<T> launch(Class<T> type) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<T> controller = Robolectric.buildActivity(type).create();
		record();
		play(controller.get().view, 480, 800);
		return controller.start().resume().visible();
	}

	/** Finishes, pauses and destroys the activity unless it is destroyed already, then stops the frames. */
	public static void finish(ActivityController<? extends GeActivity> controller) throws InterruptedException {
		if (!controller.get().isDestroyed()) {
			controller.get().finish();
			controller.pause().stop().destroy();
		}
		stop();
	}

	public static void record() {
		final EventListener application = ReflectionHelpers.getStaticField(Ge.class, "eventListener");
		events.clear();
		Ge.setEventListener(event -> {
			events.add(event);
			if (application != null) {
				application.onEvent(event);
			}
		});
	}

	public static GLSurfaceView.Renderer renderer(GeView view) {
		return ReflectionHelpers.getField(view, "mRenderer");
	}

	public static void play(GeView view, int width, int height) {
		final GLSurfaceView.Renderer renderer = renderer(view);
		playing = true;
		frames = new Thread(() -> {
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, width, height);
			while (playing) {
				renderer.onDrawFrame(null);
			}
		}, "GL frames");
		frames.start();
	}

	public static void stop() throws InterruptedException {
		playing = false;
		frames.join();
	}

	/** Waits up to 5 s for count events named name; returns them. */
	public static List<Event> await(String name, int count) throws InterruptedException {
		for (int i = 0; i < 500 && named(name).size() < count; i++) {
			Thread.sleep(10);
		}
		return named(name);
	}

	/** The events named name that the engine has handed back so far. */
	public static List<Event> named(String name) {
		List<Event> found = new ArrayList<Event>();
		synchronized (events) {
			for (Event event : events) {
				if (event.getName().equals(name)) {
					found.add(event);
				}
			}
		}
		return found;
	}
}
