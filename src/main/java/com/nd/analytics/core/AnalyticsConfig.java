/*
 * Keeps the analytics settings in static fields that mirror a private SharedPreferences file, so
 * reads are plain field reads while each save method sets the field, commits it and returns the
 * commit result. load() must run after AppConfig.appContext is set; until then the fields hold
 * their declared defaults. It compares the stored app version with the current one and resets the
 * settings on a mismatch instead of reading them. The send policy, send delay and startup time
 * decide whether data may go out, the bit switches are queried per record kind, and a second
 * preferences file holds one pending relay session.
 */
package com.nd.analytics.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

public class AnalyticsConfig {

	private static final String PREFS_NAME = "91Analytics_Config";

	private static final int DEFAULT_VALUE = 0;

	public static final int NO_VALUE = -1;

	private static int revision = DEFAULT_VALUE;

	private static int sendPolicy = DEFAULT_VALUE;

	private static long interval = DEFAULT_VALUE;

	private static long lastTick = DEFAULT_VALUE;

	/**
	 * Bit set read by isEventEnabled (1), isSessionEnabled (2) and isErrorEnabled (4); 0xFFFF
	 * turns all three on.
	 */
	private static int switches = 0xFFFF;

	private static boolean wifiOnly = false;

	/**
	 * Stays NO_VALUE until isRooted first resolves it, then holds 1 for rooted and 0 for not
	 * rooted.
	 */
	private static int rootState = NO_VALUE;

	private static final String KEY_REVISION = "Revision";

	public static int getRevision() {
		return revision;
	}

	public static boolean saveRevision(int rev) {
		revision = rev;
		SharedPreferences prefs = AppConfig.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		// config_ver is written only here, so load() reads the stored settings for the current app
		// version only after a revision has been saved under that version.
		edit.putString("config_ver", DeviceInfo.getAppVersionName());
		edit.putInt(KEY_REVISION, revision);
		return edit.commit();
	}

	private static final String KEY_SEND_POLICY = "SendPolicy";

	/**
	 * Only 0 and 1 are kept; any other value is stored as 0 and also clears the send delay and the
	 * recorded startup time. Example: policy 7 saves 0, a delay of 0 and a startup time of
	 * NO_TIME.
	 */
	public static boolean saveSendPolicy(int policy) {
		switch (policy) {
		case 0:
		case 1:
			break;
		default:
			policy = 0;
			saveSendDelay(0);
			clearStartupMillis();
			break;
		}
		sendPolicy = policy;

		SharedPreferences prefs = AppConfig.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.edit().putInt(KEY_SEND_POLICY, sendPolicy).commit();
	}

	public static boolean isSendAllowed() {
		// Returns false only for policy 1; 0, -1 and every other value allow sending.
		switch (sendPolicy) {
		case 0:
			return true;
		case 1:
			return false;
		case -1:
			return true;
		default:
			return true;
		}
	}

	public static boolean isStrictSendPolicy() {
		return sendPolicy == 1;
	}

	private static final long ONE_SECOND_MILLIS = 1000;

	private static final String KEY_STARTUP_MILLIS = "StartupMillis";

	public static final long NO_TIME = -1;

	/**
	 * Startup time in milliseconds, or NO_TIME when none is recorded; it is the base that
	 * isDelayElapsed measures from.
	 */
	private static long startupMillis = NO_TIME;

	private static final String KEY_SEND_DELAY = "SendDelay";

	/**
	 * Delay in milliseconds; saveSendDelay never leaves it negative.
	 */
	private static long sendDelay = DEFAULT_VALUE;

	public static boolean hasSendDelay() {
		return sendDelay > 0;
	}

	public static boolean isDelayConfigured() {
		// Both a positive delay and a recorded startup time are needed; without either,
		// isDelayElapsed returns false.
		return sendDelay > 0 && startupMillis != NO_TIME;
	}

	public static boolean recordStartupNow() {
		return saveStartupMillis(System.currentTimeMillis());
	}

	public static boolean isDelayElapsed() {
		if (isDelayConfigured()) {
			long now = System.currentTimeMillis();

			// A clock that reads at or before the stored startup time counts as elapsed, so a
			// clock moved backwards does not postpone sending.
			if (now <= startupMillis) {
				return true;
			}
			// Example: startup 1,000,000, delay 30,000 and now 1,020,000 give 20,000, so the delay
			// has not yet passed.
			long delay = now - startupMillis;
			return delay >= AnalyticsConfig.sendDelay;
		}
		return false;
	}

	public static boolean clearStartupMillis() {
		return saveStartupMillis(NO_TIME);
	}

	private static boolean saveStartupMillis(long startupMillis) {
		AnalyticsConfig.startupMillis = startupMillis;
		SharedPreferences prefs = AppConfig.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.edit().putLong(KEY_STARTUP_MILLIS, AnalyticsConfig.startupMillis).commit();
	}

	public static boolean saveSendDelay(long seconds) {
		// Converts seconds to milliseconds and clamps negatives to 0; an argument of 30 stores
		// 30,000.
		AnalyticsConfig.sendDelay = seconds * ONE_SECOND_MILLIS;

		if (sendDelay < 0) {
			sendDelay = 0;
		}
		SharedPreferences prefs = AppConfig.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.edit().putLong(KEY_SEND_DELAY, sendDelay).commit();
	}

	private static final String KEY_INTERVAL = "Interval";

	public static boolean saveInterval(int minutes) {
		// 1440 minutes gives 86,400,000, the same as ONE_DAY_MILLIS.
		interval = minutes * ONE_MINUTE_MILLIS;
		SharedPreferences prefs = AppConfig.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.edit().putLong(KEY_INTERVAL, interval).commit();
	}

	public static final long ZERO_TIME = 0;

	private static final long ONE_MINUTE_MILLIS = 60 * 1000;

	private static final long ONE_DAY_MILLIS = 86400000L;

	private static final String KEY_LAST_TICK = "LastTick";

	/**
	 * Held in memory only: no method writes it to preferences, and load() resets it to NO_VALUE.
	 */
	private static int cachedValue = AnalyticsConfig.NO_VALUE;

	public static int getCachedValue() {
		return cachedValue;
	}

	public static boolean setCachedValue(int cachedValue) {
		AnalyticsConfig.cachedValue = cachedValue;
		return true;
	}

	public static boolean touchLastTick() {
		// Stamps the current time as the start of the next interval checked by isIntervalElapsed.
		lastTick = System.currentTimeMillis();
		SharedPreferences prefs = AppConfig.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.edit().putLong(KEY_LAST_TICK, lastTick).commit();
	}

	public static boolean isIntervalElapsed() {
		long currentTimeMillis = System.currentTimeMillis();
		long delta = currentTimeMillis - lastTick;
		// True only when strictly more than interval milliseconds have passed since lastTick; with
		// the default one-day interval, exactly 86,400,000 ms later still gives false.
		return delta > interval;
	}

	private static final String KEY_SWITCH = "Switch";

	public static boolean saveSwitches(int switches) {
		AnalyticsConfig.switches = switches;
		SharedPreferences prefs = AppConfig.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.edit().putInt(KEY_SWITCH, AnalyticsConfig.switches).commit();
	}

	public static boolean isEventEnabled() {
		// Example: switches 5 (binary 101) enables events and errors but not sessions.
		return (switches & 1) != 0;
	}

	public static boolean isSessionEnabled() {
		return (switches & 2) != 0;
	}

	public static boolean isErrorEnabled() {
		return (switches & 4) != 0;
	}

	private static final String KEY_WIFI = "Wifi";

	public static boolean saveWifiOnly(boolean isWifiOnly) {
		wifiOnly = isWifiOnly;
		SharedPreferences prefs = AppConfig.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.edit().putBoolean(KEY_WIFI, AnalyticsConfig.wifiOnly).commit();
	}

	public static boolean isWifiOnly() {
		return AnalyticsConfig.wifiOnly;
	}

	private static final String KEY_NEW_APP = "new_app";

	public static boolean isNewApp() {
		// Returns true only on the first call for this preferences file; that call stores 0, so
		// later calls return false.
		SharedPreferences prefs = AppConfig.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int status = prefs.getInt(KEY_NEW_APP, AnalyticsConfig.NO_VALUE);
		if (status == NO_VALUE) {
			prefs.edit().putInt(KEY_NEW_APP, 0).commit();
			return true;
		}
		return false;
	}

	private static final String KEY_BEGIN = "begin";

	private static final String KEY_END = "end";

	private static final String KEY_UID = "uid";

	private static final String RELAY_PREFS_NAME = "91Analytics_Relay_Session";

	public static boolean saveRelaySession(long begin, long end, String uid) {
		// Uses a separate preferences file; a null or empty uid leaves any uid stored earlier in
		// place.
		SharedPreferences prefs = AppConfig.appContext.getSharedPreferences(RELAY_PREFS_NAME, Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putLong(KEY_BEGIN, begin);
		edit.putLong(KEY_END, end);
		if (!TextUtils.isEmpty(uid)) {
			edit.putString(KEY_UID, uid);
		}
		return edit.commit();
	}

	public static boolean clearRelaySession(long begin, long end) {
		// Removes all three keys whatever begin and end are passed.
		SharedPreferences prefs = AppConfig.appContext.getSharedPreferences(RELAY_PREFS_NAME, Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.remove(KEY_BEGIN);
		edit.remove(KEY_END);
		edit.remove(KEY_UID);
		return edit.commit();
	}

	public static SessionRecord loadRelaySession() {
		SharedPreferences prefs = AppConfig.appContext.getSharedPreferences(RELAY_PREFS_NAME, Context.MODE_PRIVATE);
		// Returns null when begin or end is missing or stored as zero; the uid in the record may
		// be null.
		long begin = prefs.getLong(KEY_BEGIN, 0);
		if (begin == 0) {
			return null;
		}
		long end = prefs.getLong(KEY_END, 0);
		if (end == 0) {
			return null;
		}
		SessionRecord record = new SessionRecord();
		record.beginTimeMillis = begin;
		record.endTimeMillis = end;
		record.uid = prefs.getString(KEY_UID, null);
		return record;
	}

	private static final String KEY_ROOT = "Root";

	public static boolean isRooted() {
		// Resolves in three steps: the in-memory value, then the stored value, then
		// DeviceInfo.isRooted(), whose result is kept in memory and in preferences so the device
		// check runs at most once per preferences file.
		if (AnalyticsConfig.rootState != NO_VALUE) {
			return AnalyticsConfig.rootState != 0;
		}
		Context context = AppConfig.appContext;
		AnalyticsConfig.rootState = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_ROOT, NO_VALUE);
		if (AnalyticsConfig.rootState != NO_VALUE) {
			return AnalyticsConfig.rootState != 0;
		}
		boolean rooted = DeviceInfo.isRooted();
		AnalyticsConfig.rootState = rooted ? 1 : 0;
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_ROOT, AnalyticsConfig.rootState).commit();
		return rooted;
	}

	public static void load() {
		Context context = AppConfig.appContext;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String version = DeviceInfo.getAppVersionName();
		String cachedVersion = prefs.getString("config_ver", null);
		// A missing config_ver (null) also counts as a mismatch, so the first load takes the
		// defaults below.
		if (!version.equals(cachedVersion)) {
			revision = 0;
			sendPolicy = 0;
			interval = ONE_DAY_MILLIS;
			lastTick = 0;
			// On a version change switches becomes 0, so isEventEnabled, isSessionEnabled and
			// isErrorEnabled all return false until saveSwitches runs.
			switches = 0;
			wifiOnly = false;
			cachedValue = NO_VALUE;
			// These two calls also write their values to preferences, while the fields set above
			// change only in memory.
			saveSendDelay(0);
			clearStartupMillis();
		} else {
			revision = prefs.getInt(KEY_REVISION, DEFAULT_VALUE);
			sendPolicy = prefs.getInt(KEY_SEND_POLICY, DEFAULT_VALUE);
			interval = prefs.getLong(KEY_INTERVAL, ONE_DAY_MILLIS);
			// With no stored tick the current time is used, so the interval starts counting from
			// load.
			lastTick = prefs.getLong(KEY_LAST_TICK, System.currentTimeMillis());
			switches = prefs.getInt(KEY_SWITCH, 0xFFFF);
			wifiOnly = prefs.getBoolean(KEY_WIFI, false);
			cachedValue = NO_VALUE;
			startupMillis = prefs.getLong(KEY_STARTUP_MILLIS, NO_TIME);
			sendDelay = prefs.getLong(KEY_SEND_DELAY, ZERO_TIME);
		}
	}

}
