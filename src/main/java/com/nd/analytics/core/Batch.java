package com.nd.analytics.core;

import java.util.List;

/**
 * 批数据
 */
public class Batch<T>
{
	/**
	 * Batch中最大一条记录的ID
	 */
	public long lastId = -1;

	/**
	 * 数据
	 */
	public List<T> items;
}
