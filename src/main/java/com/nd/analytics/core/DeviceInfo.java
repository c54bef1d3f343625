/*
 * Gathers device, app and network facts for analytics reports as plain strings and numbers,
 * reading system services through the shared AppConfig.appContext except in the proxy and WAP
 * checks, which take a context argument. getNetworkType combines the active connection from
 * ConnectivityManager with the radio generation from mapNetworkGeneration and, when that
 * generation is unknown, with isWapNetwork. getDeviceId falls back to getMacAddress, whose result
 * is kept in a static cache. isReinstall stores a first-seen time in system settings so that later
 * calls can tell it was already recorded.
 */
package com.nd.analytics.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.android.bba.common.util.CommonParam;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 设备信息工具类
 */
public class DeviceInfo
{
	/**
	 * Generation codes returned by mapNetworkGeneration; getNetworkType turns NET_2G, NET_3G and
	 * NET_4G into 50, 60 and 70.
	 */
	private final static int NET_WIFI = 1;
	private final static int NET_2G   = 2;
	private final static int NET_3G   = 3;
	private final static int NET_4G	  = 4;
	/**
	 * 缓存的mac地址
	 */
	private static String cachedMacAddress = null;

	/**
	 * 获取APP版本
	 * 
	 * @return version string
	 */
	public static String getAppVersionName()
	{
		// Any failure, or a missing version name, keeps the "0.0" default.
		Context context = AppConfig.appContext;
		String versionName = "0.0";

		try
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			if( pi.versionName != null )
				versionName = pi.versionName;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		// Version names are capped at 50 characters, so a 60-character name keeps only its first
		// 50.
		if( versionName.length() > 50 )
		{
			versionName = versionName.substring(0, 50);
		}

		return versionName;
	}
	
	public static String getCuid()
	{
		// Stays empty if the identifier lookup throws, so callers get "" rather than an exception.
		String cuid = ""; 
		Context context = AppConfig.appContext;
		try
		{
			cuid = CommonParam.getCUID(context);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return cuid;
	}

	/**
	 * 获取设备ID
	 */
	public static String getDeviceId()
	{
		Context context = AppConfig.appContext;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service, or when it reports an empty device ID, the Wi-Fi MAC
		// address (possibly "") is used instead.
		if( tm == null )
		{
			return getMacAddress();
		}
		String deviceId = tm.getDeviceId();
		if( TextUtils.isEmpty(deviceId) )
		{
			deviceId = getMacAddress();
		}
		return deviceId;
	}

	/**
	 * 获取mac地址
	 */
	public static String getMacAddress()
	{
		// Only a non-empty address is cached, so an empty result makes the next call query Wi-Fi
		// again.
		if( !TextUtils.isEmpty(cachedMacAddress) )
		{
			return cachedMacAddress;
		}
		Context context = AppConfig.appContext;
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if( wifi != null )
		{
			WifiInfo info = wifi.getConnectionInfo();
			if( info != null )
			{
				cachedMacAddress = info.getMacAddress();
				if( !TextUtils.isEmpty(cachedMacAddress) )
				{
					// Colons are removed, turning a 17-character colon-separated address into 12
					// characters.
					cachedMacAddress = cachedMacAddress.replaceAll(":", "");
				}
			}
		}
		if( TextUtils.isEmpty(cachedMacAddress) )
		{
			return "";
		}
		return cachedMacAddress;
	}

	/**
	 * Android API版本
	 */
	public static String getSdkVersion()
	{
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	/**
	 * 设备型号
	 */
	public static String getDeviceModel()
	{
		return Build.MODEL;
	}

	/**
	 * 操作系统版本
	 */
	public static String getOsVersion()
	{
		String releaseVersion = Build.VERSION.RELEASE;
		if( releaseVersion.length() > 50 )
		{
			releaseVersion = releaseVersion.substring(0, 50);
		}
		return releaseVersion;
	}

	/**
	 * 时区偏移（分钟）
	 */
	public static long getTimeZoneOffset()
	{
		// getRawOffset is in milliseconds and ignores daylight saving; for UTC+8 it is 28800000,
		// which divided by 60000 gives 480 minutes.
		return (TimeZone.getDefault().getRawOffset() / 60000);
	}

	/**
	 * 获取地区与语言
	 */
	public static String getLocale()
	{
		return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
	}

	/**
	 * 是否使用了代理
	 */
	public static boolean isProxyNetwork(Context context)
	{
		if( context == null )
			return false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if( manager == null )
			return false;
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Wi-Fi or no active network is never a proxy; otherwise an extra-info string containing
		// "wap" counts as one, and a CDMA subtype counts only when a default proxy host and port
		// are set.
		if( info == null || "wifi".equals(info.getTypeName()
				.toLowerCase()) )
			return false;
		else if( info.getExtraInfo() != null && info.getExtraInfo()
				.contains("wap") )
			return true;
		else if( info.getSubtypeName()
				.toLowerCase()
				.contains("cdma") )
		{
			String host = Proxy.getDefaultHost();
			int port = Proxy.getDefaultPort();
			if( host == null || port == -1 )
				return false;
			else
				return true;
		}
		else
			return false;
	}

	/**
	 * 是否是wap网络
	 */
	public static boolean isWapNetwork(Context context)
	{
		try
		{
			if( context == null )
				return false;
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if( manager == null )
				return false;
			NetworkInfo info = manager.getActiveNetworkInfo();
			// Any exception thrown while inspecting the network, including from the extra-info
			// check, makes the method return false.
			if( info == null || "wifi".equals(info.getTypeName()
					.toLowerCase()) )
				return false;
			else if( info.getExtraInfo()
					.contains("wap") )
				return true;
			else
				return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * 获取网络类型: 0-未知/异常 1-未连接 10-WIFI 30-移动网络 50-2G或WAP 60-3G 70-4G
	 */
	public static int getNetworkType()
	{
		try
		{
			Context context = AppConfig.appContext;
			if(null == context)
				return 0;
											
			// Both a missing active network and one that is not connected give 1; Wi-Fi gives 10
			// and any other non-mobile type gives 0.
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			if( info == null )
				return 1;

			if(!info.isConnected())
				return 1;

			int type = info.getType();
			if( type == ConnectivityManager.TYPE_WIFI )
				return 10;

			if( type != ConnectivityManager.TYPE_MOBILE )
				return 0;
			
			// When the generation is unknown (1), the code falls back to the WAP check: 50 for
			// WAP, otherwise 30 for generic mobile.
			int opType = mapNetworkGeneration(context);
			if( opType == NET_2G )
				return 50;
			else if( opType == NET_3G )
				return 60;
			else if(opType == NET_4G)
				return 70;
			else
				return isWapNetwork(context) ? 50 : 30;
		}
		catch( Exception e )
		{
			return 0;
		}
	}

	private static int mapNetworkGeneration(Context context)
	{
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if( telManager == null )
		{
			// Returning 1 for no telephony service or an unlisted network type matches none of
			// NET_2G, NET_3G or NET_4G, which sends getNetworkType to its WAP fallback.
			return 1;
		}
		switch( telManager.getNetworkType() )
		{
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			return 1;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return NET_2G;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return NET_2G;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return NET_3G;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return NET_2G;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return NET_3G;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return NET_3G;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return NET_2G;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return NET_3G;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return NET_3G;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return NET_3G;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NET_2G;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return NET_3G;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return NET_4G;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return NET_3G;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return NET_3G;
		default:
			return 1;
		}
	}

	public static boolean isNetworkConnected()
	{
		Context context = AppConfig.appContext;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if( manager == null )
		{
			return false;
		}

		NetworkInfo info = manager.getActiveNetworkInfo();
		if( info == null )
		{
			return false;
		}

		return info.isConnected();
	}

	public static boolean isWifiConnected()
	{
		Context context = AppConfig.appContext;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if( manager == null )
		{
			return false;
		}

		NetworkInfo info = manager.getActiveNetworkInfo();
		if( info == null || !info.isConnected() )
		{
			return false;
		}

		if( info.getType() == ConnectivityManager.TYPE_WIFI )
		{
			return true;
		}

		return false;
	}

	public static boolean isRooted()
	{
		boolean isRooted = false;
		try
		{
			// Reports rooted when an su binary exists in either /system/bin or /system/xbin; any
			// file-check exception leaves the answer false.
			isRooted = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
		}
		catch( Exception e )
		{
		}

		return isRooted;
	}

	public static boolean isReinstall()
	{
		// Apps that AnalyticsConfig does not treat as new are never reported as reinstalls.
		if( !AnalyticsConfig.isNewApp() )
		{
			return false;
		}

		// 首次调用时记录安装时间并返回false，之后返回true
		boolean recorded = true;
		Context context = AppConfig.appContext;
		String settingKey = "bd91.analytics." + context.getPackageName() + ".install_at";
		// -1 marks a missing setting; the first call for a new app stores the current time and
		// returns false, and every later call finds the stored value and returns true.
		long installTimeMillis = Settings.System.getLong(context.getContentResolver(), settingKey, -1);
		if( -1 == installTimeMillis )
		{
			Settings.System.putLong(context.getContentResolver(), settingKey, System.currentTimeMillis());
			recorded = false;
		}

		return recorded;
	}
}
