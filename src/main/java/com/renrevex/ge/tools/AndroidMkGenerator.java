package com.renrevex.ge.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * <p>
 * Generates the Android.mk and Application.mk file for a project, based on GE's
 * Android.mk / Application.mk.
 * </p>
 * 
 * <ul>
 * <li>It automatically recognizes the source and header files of a project and
 * writes them to Android.mk, discovering files recursively in the directory
 * specified by PROJECT_ROOT.</li>
 * <li>It also writes Android.mk according to the configuration variables
 * used to compile GE, as specified in your project's ge.properties file.</li>
 * <li>The directory containing ge.properties is always parsed for header and
 * source file recognition.</li>
 * <li>It also saves the configured BASE_PATH variable to LOCAL_PATH in
 * Android.mk.</li>
 * <li>Application.mk is the same for all projects.</li>
 * </ul>
 * 
 */

public class AndroidMkGenerator {
	public static final String KEY_BASE_PATH = "BASE_PATH";
	public static final String KEY_GE_ROOT = "GE_ROOT";
	public static final String KEY_GE_SOURCES = "GE_SOURCES";
	public static final String KEY_GE_HEADERS = "GE_HEADERS";
	public static final String KEY_PROJECT_ROOT = "PROJECT_ROOT";
	public static final String DEFAULT_GE_SOURCES = "ge ge2d ge3d ge-android libs";
	public static final String DEFAULT_GE_HEADERS = "ge-android";
	public static final String DEFAULT_GE_ROOT = "ge/src";

	public static void main(String[] args) throws Exception {
		// Provides path to the property file as argument
		// Or defaults to assuming it's in jni/
		String arg = args.length == 1 ? args[0] : "../jni/ge.properties";

		AndroidMkGenerator generator = new AndroidMkGenerator();
		generator.generate(arg);
	}

	interface Visitor {
		public void visit(File file);
	}

	private void recurse(File file, Visitor visitor) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File f : files) {
				recurse(f, visitor);
			}

			return;
		}

		visitor.visit(file);
	}

	public void generate(String arg) throws Exception {
		File props = new File(arg);
		Properties properties = new Properties();
		try (FileInputStream input = new FileInputStream(props)) {
			properties.load(input);
		}

		String basePath = properties.getProperty(KEY_BASE_PATH);
		if (basePath == null) {
			throw new IllegalStateException(KEY_BASE_PATH + " is empty");
		}
		String geRootVal = properties.getProperty(KEY_GE_ROOT);
		String projectRootVal = properties.getProperty(KEY_PROJECT_ROOT);

		if (geRootVal == null) {
			throw new IllegalStateException(KEY_GE_ROOT + " is empty");
		}

		if (projectRootVal == null) {
			throw new IllegalStateException(KEY_PROJECT_ROOT + " is empty");
		}

		File basePathFile = new File(basePath);
		if (!basePathFile.exists() || !basePathFile.isDirectory()) {
			throw new IllegalStateException(basePathFile
					+ " is not a valid directory");
		}

		File gerootFile = new File(basePathFile, geRootVal).getCanonicalFile();
		if (!gerootFile.exists() || !gerootFile.isDirectory()) {
			throw new IllegalStateException(gerootFile
					+ " is not a valid directory");
		}

		File projectRoot = new File(basePathFile, projectRootVal).getCanonicalFile();
		if (!projectRoot.exists() || !projectRoot.isDirectory()) {
			throw new IllegalStateException(projectRoot
					+ " is not a valid directory");
		}

		String geSourcesVal = properties.getProperty(KEY_GE_SOURCES,
				DEFAULT_GE_SOURCES);
		String geHeadersVal = properties.getProperty(KEY_GE_HEADERS,
				DEFAULT_GE_HEADERS);

		String[] src = geSourcesVal.split(" ");
		String[] hdr = geHeadersVal.split(" ");

		System.out.println("GE Root: " + gerootFile);
		System.out.println("GE Sources: " + geSourcesVal);
		System.out.println("GE Headers: " + geHeadersVal);
		System.out.println("Project Root: " + projectRoot);

		final Set<File> geHeaders = new LinkedHashSet<File>();

		Visitor hv = new Visitor() {
			@Override
			public void visit(File file) {
				String name = file.getName().toLowerCase();
				if (name.endsWith(".h") || name.endsWith(".hpp"))
					geHeaders.add(file.getParentFile());
			}
		};

		final ArrayList<File> cppFiles = new ArrayList<File>();
		Visitor vs = new Visitor() {
			@Override
			public void visit(File file) {
				String name = file.getName().toLowerCase();
				// A file under two searched folders is listed once
				if ((name.endsWith(".cpp") || name.endsWith(".c")) && !cppFiles.contains(file))
					cppFiles.add(file);
			}
		};

		geHeaders.add(gerootFile);

		// Find the source and header files
		for (String f : hdr) {
			File r = new File(gerootFile, f);
			recurse(r, hv);
		}

		for (String f : src) {
			File r = new File(gerootFile, f);
			recurse(r, vs);
		}

		recurse(projectRoot, hv);
		recurse(projectRoot, vs);

		// Find files in the directory where 'ge.properties' belong to
		File myDir = props.getCanonicalFile().getParentFile();
		recurse(myDir, hv);
		recurse(myDir, vs);

		// Builds the include and source lists for Android.mk
		StringBuilder headers = new StringBuilder();
		StringBuilder srcFiles = new StringBuilder();

		// Prefix stripped from canonical paths, so it is canonical too; LOCAL_PATH keeps the raw value
		String basePathPrefix = basePathFile.getCanonicalPath();
		if (!basePathPrefix.endsWith("/"))
			basePathPrefix += "/";

		int j = 0;
		List<File> sortedGeHeaders = new ArrayList<File>(geHeaders);
		Collections.sort(sortedGeHeaders);

		for (File f : sortedGeHeaders) {
			headers.append("$(LOCAL_PATH)/"
					+ f.getCanonicalPath().replace(basePathPrefix, ""));
			j++;

			if (j < sortedGeHeaders.size())
				headers.append(" \\");

			headers.append("\n");
		}

		Collections.sort(cppFiles);
		j = 0;
		for (File f : cppFiles) {
			srcFiles.append(f.getCanonicalPath().replace(basePathPrefix, ""));
			j++;

			if (j < cppFiles.size())
				srcFiles.append(" \\");

			srcFiles.append("\n");
		}

		File f = new File(props.getParentFile(), "Application.mk");
		FileWriter writer = new FileWriter(f);

		// Just copy Application.mk as is
		InputStream in = getClass().getClassLoader().getResourceAsStream(
				"Application.mk");
		InputStreamReader reader = new InputStreamReader(in);
		BufferedReader buff = new BufferedReader(reader);

		// 16k buffer
		char[] buffer = new char[16384];
		int r;
		while ((r = buff.read(buffer, 0, buffer.length)) >= 0) {
			writer.write(buffer, 0, r);
		}

		buff.close();

		writer.flush();
		writer.close();

		System.out.println("Generated " + f.getCanonicalPath());

		f = new File(props.getParentFile(), "Android.mk");
		writer = new FileWriter(f);

		in = getClass().getClassLoader().getResourceAsStream("Android.mk");
		reader = new InputStreamReader(in);
		buff = new BufferedReader(reader);

		String line;
		while ((line = buff.readLine()) != null) {
			if (line.contains("%LOCAL_PATH%")) {
				line = line.replace("%LOCAL_PATH%", basePath);
			} else if (line.contains("%LOCAL_C_INCLUDES%")) {
				line = line.replace("%LOCAL_C_INCLUDES%", headers);
			} else if (line.contains("%LOCAL_SRC_FILES%")) {
				line = line.replace("%LOCAL_SRC_FILES%", srcFiles);
			}

			writer.write(line);
			writer.write("\n");
		}

		buff.close();

		writer.flush();
		writer.close();

		System.out.println("Generated " + f.getCanonicalPath());
	}
}
