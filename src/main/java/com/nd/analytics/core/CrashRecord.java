/*
 * One stored crash, which EventUploadTask uploads in the "errors" array.
 */
package com.nd.analytics.core;

/**
 * 崩溃记录
 */
public class CrashRecord
{
	/**
	 * 异常堆栈
	 */
	public String log;

	public long timeMillis;

	public String versionName;
}
