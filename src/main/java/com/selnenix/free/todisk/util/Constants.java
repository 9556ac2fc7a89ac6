/*
 * Shared preference and extra key names; debugEnabled mirrors ToDiskBaseApplication.isDebug and
 * gates every Logger method.
 */
package com.selnenix.free.todisk.util;

import com.selnenix.free.todisk.base.ToDiskBaseApplication;

public class Constants {

	public static String typeKey = "type";
	public static String fidKey = "fid";
	public static String lidKey = "lid";
	public static String sidKey = "sid";

	public static String notiCountKey = "noti_count";
	public static String shortcutInstallKey = "shortcut_install";

    public final static boolean debugEnabled = ToDiskBaseApplication.isDebug;

}
