package com.nd.analytics.core;

import java.util.Map;

/**
 * 保存在DB中的事件记录
 */
public class EventRecord
{
	/**
	 * 由用户自定义的附加数据，最多200个字符
	 */
	public String valuesList;

	/**
	 * 网络类型，见DeviceInfo.getNetworkType
	 */
	public int netMode;

	/**
	 * 事件ID
	 */
	public int eventId;

	/**
	 * 用户ID
	 */
	public String uid;

	/**
	 * 参数
	 */
	public Map<String, String> extras;

	/**
	 * 参数的JSON形式
	 */
	public String params;

	/**
	 * 事件标签
	 */
	public String label;

	/**
	 * 事件发生的时间
	 */
	public long timeMillis;

	/**
	 * 所在会话的开始时间
	 */
	public long sessionStartMillis;

	/**
	 * 模块ID
	 */
	public int moduleId = 0;
}
