package com.nd.analytics.core;

import android.content.Context;

import com.nd.analytics.CustomParamBuilder;
import com.nd.analytics.NdAnalytics;

/**
 * All fields are static and shared process-wide. appContext is read by the worker tasks, so it
 * must be set before Analytics is created. sessionTimeout defaults to 30 s.
 */
public class AppConfig {
	/**
	 * 应用程序ID
	 */
	public static int appId;
	
	public static String appKey;
	
	/**
	 * 当前应用程序Context
	 */
	public static Context appContext;
	
	/**
	 * 当前活动用户的唯一ID
	 */
	public static String userId = null;
	
	/**
	 * session超时时间，单位毫秒
	 */
	public static long sessionTimeout = NdAnalytics.DEFAULT_CONTINUOUS_SESSION_MILLIS;
	
	/**
	 * 是否每次调用都上报启动日志
	 */
	public static boolean reportStartupOnEveryCall = false;	
	
	/**
	 * 来源渠道ID
	 */
	public static String channelId = "";	
	
	/**
	 * 自定义参数的Builder实例
	 */
	public static CustomParamBuilder paramBuilder = new CustomParamBuilder();	
	
	/**
	 * Web服务，上传应用使用统计数据的地址
	 */
	public static final String appUseUrl = "http://appuse.analytics.example/api2.ashx";
	
	/**
	 * Web服务，统计功能使用次数的地址
	 */
	public static final String funcStaticUrl = "http://funcstatic.analytics.example/api2.ashx";

}
