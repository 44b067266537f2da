/*
 * Holds build constants, switches off verbose logging when the class loads, and gets an initial
 * value from native code.
 */
package com.belrelio.subdivision;

import org.flaming0.df3d.Logger;

public class Constants {
	static {
		Logger.VERBOSE_LOGGING = false;
	}

	public static String libraryName = "ships3d";
	public static int versionCode = 7158;
	public static long expansionFileSize = 466485380;

	public static String getInitialValue() {
		return getInitial();
	}

	private native static String getInitial();
}
