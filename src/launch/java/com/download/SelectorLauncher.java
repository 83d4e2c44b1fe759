package com.download;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Starts the game-download screen under Robolectric, the host that stands in for the phone, and
 * prints its rows. The "downapp" entries, which the wxcs SDK's server would store, are read one a
 * line from the file named by -Ddownapps (default src/launch/downapps.txt) and put where the
 * stand-in of that SDK (stubs/java/com/wxcs) reads them.
 * Run: mvn test -Dtest=SelectorLauncher [-Ddownapps=file]
 */
@RunWith(SelectorRunner.class)
public class SelectorLauncher {
	@Test
	public void start() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("downapps", "src/launch/downapps.txt")), StandardCharsets.UTF_8);
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < lines.size(); i++) {
			editor.putString("downapp" + (i + 1), lines.get(i));
		}
		editor.commit();
		GameSelector selector = Robolectric.setupActivity(GameSelector.class);
		ListView list = selector.findViewById(GameSelector.listView1);
		ListAdapter adapter = list.getAdapter();
		System.out.println("== " + adapter.getCount() + " games");
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			System.out.println("  " + text(row, GameSelector.listtitle) + " | " + text(row, GameSelector.listdest) + " | "
					+ text(row, GameSelector.listsize) + " | progress " + ((ProgressBar) row.findViewById(GameSelector.listprogressBar1)).getProgress()
					+ " | [" + ((Button) row.findViewById(GameSelector.listbutton1)).getText() + "]");
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
