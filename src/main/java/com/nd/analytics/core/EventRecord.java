package com.nd.analytics.core;

import java.util.Map;

/**
 * 保存在DB中的事件记录
 */
public class EventRecord
{
	/**
	 * 事件发生的唯一标识
	 */
	public String sessionId;

	/**
	 * 事件发生的顺序
	 */
	public int sequence;

	/**
	 * 事件类型
	 */
	public int eventType;

	/**
	 * 事件名称
	 */
	public String eventName;

	/**
	 * 参数
	 */
	public Map<String, String> extras;

	/**
	 * Referer页名称
	 */
	public String referrer;

	/**
	 * 页名称
	 */
	public String pageName;

	/**
	 * 开始时间
	 */
	public long startTime;

	/**
	 * 结束时间
	 */
	public long endTime;

	/**
	 * 重试次数
	 */
	public int retryCount = 0;
}
