package com.renrevex.ge;

import android.opengl.GLSurfaceView;

import com.renrevex.ge.system.Event;
import com.renrevex.ge.system.EventListener;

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
