/*
 * Tests AndroidMkGenerator by building source trees in a temporary folder, writing a ge.properties
 * with BASE_PATH, GE_ROOT and PROJECT_ROOT, and checking the Android.mk and Application.mk written
 * beside it. One test calls main in this JVM; another starts a separate Java process whose working
 * folder holds the properties, so a relative file name and BASE_PATH resolve from there. The last
 * test checks the messages given when a key is empty or a folder is missing.
 */
package com.renrevex.ge.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AndroidMkGeneratorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Creates any missing parent folders and writes the text as UTF-8.
	 */
	private File file(String path, String text) throws IOException {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(folder.getRoot(), path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void writesBothMakefilesBesideTheProperties() throws Exception {
		for (String path : new String[] { "ge/src/ge/core/engine.cpp", "ge/src/ge/core/engine.h", "ge/src/ge-android/jni.h",
				"ge/src/ge-android/jni.c", "ge/src/ge3d/notes.txt", "game/src/game.cpp", "game/include/game.hpp", "jni/main.cpp" }) {
			file(path, "");
		}
		String base = folder.getRoot().getCanonicalPath();
		File properties = file("jni/ge.properties", "BASE_PATH=" + base + "\nGE_ROOT=ge/src\nPROJECT_ROOT=game\n");
		AndroidMkGenerator.main(new String[] { properties.getPath() });
		String mk = read("jni/Android.mk");
		assertTrue(mk, mk.contains("LOCAL_PATH := " + base + "\n"));
		assertTrue(mk, mk.contains("LOCAL_MODULE := Ge\n"));
		assertTrue(mk, mk.contains("LOCAL_C_INCLUDES := $(LOCAL_PATH)/game/include \\\n$(LOCAL_PATH)/ge/src \\\n$(LOCAL_PATH)/ge/src/ge-android\n"));
		// Only .cpp and .c files are listed, never headers or notes.txt, in sorted order:
		// ge-android comes before ge/ because '-' sorts before '/'.
		assertTrue(mk, mk.contains("LOCAL_SRC_FILES := game/src/game.cpp \\\nge/src/ge-android/jni.c \\\nge/src/ge/core/engine.cpp \\\njni/main.cpp\n"));
		assertTrue(read("jni/Application.mk").contains("APP_ABI"));
	}

	@Test
	public void aBareNameInTheProjectWithARelativeBaseListsEachFileOnceUnderTheBase() throws Exception {
		for (String path : new String[] { "ge/src/ge/engine.cpp", "game/src/game.cpp", "game/jni/main.cpp" }) {
			file(path, "");
		}
		File jni = file("game/jni/ge.properties", "BASE_PATH=../..\nGE_ROOT=ge/src\nPROJECT_ROOT=game\n").getParentFile();
		// The folder or jar holding the compiled generator, used as the child process's class
		// path.
		String classes = new File(AndroidMkGenerator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// A separate process because only a new JVM can start in game/jni, where ge.properties and
		// BASE_PATH ../.. must resolve.
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, AndroidMkGenerator.class.getName(),
				"ge.properties").directory(jni).inheritIO().start();
		assertEquals(0, run.waitFor());
		String mk = read("game/jni/Android.mk");
		// LOCAL_PATH keeps BASE_PATH exactly as written, relative.
		assertTrue(mk, mk.contains("LOCAL_PATH := ../..\n"));
		assertTrue(mk, mk.contains("LOCAL_C_INCLUDES := $(LOCAL_PATH)/ge/src\n"));
		// main.cpp sits both in the project and beside the properties, yet appears once.
		assertTrue(mk, mk.contains("LOCAL_SRC_FILES := game/jni/main.cpp \\\ngame/src/game.cpp \\\nge/src/ge/engine.cpp\n"));
	}

	private void assertStops(String message, String properties) throws Exception {
		try {
			new AndroidMkGenerator().generate(file("jni/ge.properties", properties).getPath());
			fail();
		} catch (IllegalStateException e) {
			// Only the end of the message is checked, leaving room for any prefix.
			assertTrue(e.getMessage(), e.getMessage().endsWith(message));
		}
	}

	@Test
	public void missingKeysAndFoldersStopIt() throws Exception {
		String base = "BASE_PATH=" + folder.getRoot() + "\n";
		// The game folder exists, so each case below fails only for the reason named.
		folder.newFolder("game");
		assertStops("BASE_PATH is empty", "GE_ROOT=ge\nPROJECT_ROOT=game\n");
		assertStops("GE_ROOT is empty", base + "PROJECT_ROOT=game\n");
		assertStops("PROJECT_ROOT is empty", base + "GE_ROOT=game\n");
		assertStops("ge is not a valid directory", base + "GE_ROOT=ge\nPROJECT_ROOT=game\n");
		assertStops("nowhere is not a valid directory", base + "GE_ROOT=game\nPROJECT_ROOT=nowhere\n");
	}
}
