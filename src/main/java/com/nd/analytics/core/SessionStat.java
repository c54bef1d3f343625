package com.nd.analytics.core;

/**
 * 会话统计
 */
public class SessionStat
{
	/**
	 * 唯一标识-SessionId
	 */
	public String key;

	/**
	 * 该会话内统计未发送到服务器的事件-计数
	 */
	public int count;

	/**
	 * 该会话内统计未发送到服务器的事件-第一次发生/修改的时间
	 */
	public long firstTime;

	/**
	 * 该会话内统计未发送到服务器的事件-最后一次发生/修改的时间
	 */
	public long lastTime;

	/**
	 * Failure count
	 */
	public int errorCount = 0;

	/**
	 * 当天累计次数
	 */
	public int total;
}
