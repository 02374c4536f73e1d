/*
 * Stand-in for the JTwain library's SourceManager, which loads the native JTwain DLL (Windows only) and drives the
 * TWAIN source manager. Here the "DLL" is a file named JTwain.dll in a folder of the system property
 * java.library.path, its text the version, and the one source is a folder of page images named by the system
 * property jtwain.feeder.
 */
package com.asprise.util.jtwain;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SourceManager {
	static final String DLL_NAME = "JTwain.dll";

	private static SourceManager instance;

	private final File dll;

	private SourceManager(File dll) {
		this.dll = dll;
	}

	/** Stands for loading the native library: fails as a missing library does. */
	public static synchronized SourceManager instance() {
		if (instance == null) {
			String path = System.getProperty("java.library.path", "");
			for (String folder : path.split(File.pathSeparator)) {
				File file = new File(folder, DLL_NAME);
				if (file.isFile()) {
					instance = new SourceManager(file);
					return instance;
				}
			}
			throw new UnsatisfiedLinkError("No " + DLL_NAME + " in java.library.path: " + path);
		}
		return instance;
	}

	public static synchronized void closeSourceManager() {
		instance = null;
	}

	/** The DLL's text; an empty DLL stands for an older library that has no version function. */
	public String getJTwainDLLVersion() {
		String version;
		try {
			version = new String(Files.readAllBytes(dll.toPath())).trim();
		} catch (IOException e) {
			throw new UnsatisfiedLinkError(dll + ": " + e);
		}
		if (version.length() == 0) {
			throw new UnsatisfiedLinkError("getJTwainDLLVersion is not in " + dll);
		}
		return version;
	}

	/** Stands for the source selection dialog: the feeder folder, or null when there is none. */
	public Source selectSourceUI() {
		String feeder = System.getProperty("jtwain.feeder");
		if (feeder == null || !new File(feeder).isDirectory()) {
			return null;
		}
		return new Source(new File(feeder));
	}
}
