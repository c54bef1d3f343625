/*
 * Stored startup record that EventUploadTask uploads in the "logins" array.
 */
package com.nd.analytics.core;

/**
 * 未能上报、保存在DB中的启动（登录）记录
 */
public class LoginRecord
{
	public long timeMillis;

	public String uid;

	/**
	 * 网络类型，见DeviceInfo.getNetworkType
	 */
	public int netMode;

	/**
	 * 是否重新安装
	 */
	public boolean reinstall;
}
