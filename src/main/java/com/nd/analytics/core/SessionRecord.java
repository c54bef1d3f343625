/*
 * A stored session, which EventUploadTask sends as begintime, endtime and uid.
 */
package com.nd.analytics.core;

/**
 * 会话记录：开始、结束时间与用户ID
 */
public class SessionRecord
{
	public long beginTimeMillis;

	public long endTimeMillis;

	public String uid;
}
