package com.nd.analytics.core;

/**
 * 累计事件：每个事件ID、模块、标签与日期的计数
 */
public class SessionStat
{
	/**
	 * 事件标签
	 */
	public String label;

	/**
	 * 事件ID
	 */
	public int eventId;

	/**
	 * 第一次发生的时间
	 */
	public long firstTime;

	/**
	 * 该会话内统计未发送到服务器的事件-最后一次发生/修改的时间
	 */
	public long lastTime;

	/**
	 * 模块ID
	 */
	public int moduleId = 0;

	/**
	 * 当天累计次数
	 */
	public int total;
}
