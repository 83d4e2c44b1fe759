package com.renrevex.games.falling.aliens;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.renrevex.ge.EngineHost;
import com.renrevex.ge.system.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game app under Robolectric, the host that stands in for the phone: GameActivity is
 * created, started and resumed, a few frames are drawn, then it is paused and destroyed. It prints
 * what the screen holds and the events that the engine stand-in (stubs/ge.c) handed back.
 * Run: mvn test -Dtest=GameLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
	@Test
	public void start() throws Exception {
		ActivityController<GameActivity> controller = EngineHost.launch(GameActivity.class);
		GameActivity activity = controller.get();
		EngineHost.await("render", 5);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== screen: window flags 0x" + Integer.toHexString(activity.getWindow().getAttributes().flags));
		print(activity.getWindow().getDecorView().findViewById(R.id.main), "  ");
		EngineHost.finish(controller);
		System.out.println("== events the engine handed back:");
		String last = null;
		int repeats = 0;
		synchronized (EngineHost.events) {
			for (Event event : EngineHost.events) {
				String line = event.getName() + " " + event.getAttributes();
				if (line.startsWith("render") && last != null && last.startsWith("render")) {
					repeats++;
					continue;
				}
				if (repeats > 0) {
					System.out.println("  (" + repeats + " more render)");
					repeats = 0;
				}
				System.out.println("  " + line);
				last = line;
			}
		}
		if (repeats > 0) {
			System.out.println("  (" + repeats + " more render)");
		}
	}

	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName()
				+ (view.getId() == View.NO_ID ? "" : " @id/" + view.getResources().getResourceEntryName(view.getId()))
				+ (view.getVisibility() == View.VISIBLE ? " visible" : " hidden"));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
