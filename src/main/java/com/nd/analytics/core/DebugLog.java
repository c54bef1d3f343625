/*
 * Turns debug logging on for the process when a flag file exists in the external storage root. The
 * check runs once, and debugLog prints only after it has succeeded.
 */
package com.nd.analytics.core;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class DebugLog {
	private static boolean enabled = false;

	/**
	 * 根据以当天时间毫秒数字符串命名的文件在SD卡根目录存在与否，决定本对象内部LOG的输出与否
	 * 
	 * System.currentTimeMillis()，自公元1970年1月1日 00:00::00 GMT以来的毫秒数
	 * 
	 */
	public static void checkDebugFlag() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			// 毫秒数
			long millis = System.currentTimeMillis();

			// 转化为当天00:00 (GMT)时间，并转为字符串
			String currentDay = String.valueOf(millis - (millis % (1000 * 60 * 60 * 24)));
			// 去除所有0
			currentDay = currentDay.replace("0", "");
			// The file name is the UTC day-start millis with every '0' removed. For example,
			// 86400000 becomes "864".
			File debugFlag = new File(Environment.getExternalStorageDirectory(), currentDay);
			if (debugFlag.exists()) {
				// The flag is only ever set to true here; it is never cleared.
				enabled = true;
			}
		}
	}

	/**
	 * 如果存在与当前日期相关的名字的文件在SD卡根目录，调试日志才输出
	 */
	public static void debugLog(String tag, String msg) {
		if (enabled) {
			if (msg == null) {
				msg = "";
			}
			Log.d(tag, msg);
		}
	}

}
