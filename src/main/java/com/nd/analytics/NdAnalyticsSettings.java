/*
 * Carries the app id and app key that NdAnalytics.initialize copies into AppConfig on its first
 * call. The id defaults to 0, and the key stays null until setAppKey succeeds.
 */
package com.nd.analytics;

import android.text.TextUtils;

/**
 * 参数配置类
 * <p/>
 * 该类描述SDK的参数配置列表，允许设置appId和appKey
 * <p/>
 * 使用示例：
 * <code>
 * NdAnalyticsSettings settings = new NdAnalyticsSettings();
 * int appId = 0;
 * String appKey = "YOUR_APP_KEY";
 * settings.setAppId(appId);
 * settings.setAppKey(appKey);
 * </code>
 * <p>
 */

public class NdAnalyticsSettings {
	private int appId = 0;
	private String appKey;

	public int getAppId() {
		return appId;
	}

	/**
	 * 设置应用程序ID
	 * 
	 * @param appId
	 *            应用程序ID
	 */
	public void setAppId(int appId) {
		this.appId = appId;
	}

	/**
	 * 设置应用程序密钥
	 * <p/>
	 * 密钥为空时抛出IllegalArgumentException
	 * 
	 * @param appKey
	 *            应用程序密钥
	 * 
	 */
	public void setAppKey(String appKey) {
		// Rejects null and "" but not whitespace-only keys. A rejected call throws and leaves the
		// earlier key in place.
		if (TextUtils.isEmpty(appKey)) {
			throw new IllegalArgumentException("9Analytics : Invalid app key.");
		}
		this.appKey = appKey;
	}

	public String getAppKey() {
		return appKey;
	}
}
