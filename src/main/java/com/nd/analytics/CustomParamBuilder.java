/*
 * Holds optional overrides for release channel, device model and platform type. NdAnalytics copies
 * these into AppConfig. The setters trim input and ignore blank strings. They also ignore platform
 * codes other than phone, pad and TV. So an untouched field stays null or PLATFORM_INVALID, and
 * each setter returns this so calls can chain. clone builds a separate builder holding the same
 * three values, and that copy is what NdAnalytics.setCustomParamBuilder stores.
 */
package com.nd.analytics;

import android.text.TextUtils;

/**
 * 自定义参数构造器对象 该对象允许为分析引擎指定自定义的发布渠道、自定义的机型信息以及设备类型. 使用示例：
 * 
 * <code>
 CustomParamBuilder customParam = new CustomParamBuilder()

 // 设置appid
 int appId = 0;
 String appKey = "YOUR_APP_KEY"
 NdAnalyticsSettings settings = new NdAnalyticsSettings();
 settings.setAppId(appId);
 settings.setAppKey(appKey);
 
 // 设置自定义的机型参数
 customParam.setModel("按自己的意愿设置自定义机型信息");

 // 设置自定义的发布渠道
 customParam.setChannel("自定义发布渠道");

 // 设置设备类型
 customParam.setPlatformType(CustomParamBuilder.PLATFORM_PHONE);

 // 应用自定义参数并初始化
 NdAnalytics.setCustomParamBuilder(customParam);
 NdAnalytics.initialize(getApplicationContext(), settings);
 
 </code>
 * 
 */
public class CustomParamBuilder implements Cloneable {

    /**
     * Stays null until setChannel receives a non-blank value. A later blank call leaves the
     * earlier value in place instead of clearing it.
     */
    private String channel = null;
    private String model = null;
    /**
     * Starts at PLATFORM_INVALID (-1). getPlatformType reports that value when no accepted type
     * was ever set.
     */
    private int platformType = PLATFORM_INVALID;

    public static final int PLATFORM_PHONE = 4;
    public static final int PLATFORM_PAD = 9;
    public static final int PLATFORM_TV = 10;

    /**
     * Sentinel outside the accepted set. setPlatformType can never store it, so it appears only as
     * the initial value.
     */
    public static final int PLATFORM_INVALID = -1;

    /**
     * 设置发布渠道。自定义发布渠道将去除首尾空格，为空时忽略
     * 
     * @param channel
     *            用户自定义的发布渠道
     * @return 自定义参数构造器对象
     */
    public CustomParamBuilder setChannel(String channel) {
        if (channel != null) {
            // Trimming comes first so whitespace-only input such as "   " becomes "" and is
            // rejected by the emptiness check, not stored.
            channel = channel.trim();
        }
        // Null or empty input keeps the previous channel rather than resetting it.
        if (!TextUtils.isEmpty(channel)) {
            this.channel = channel;
        }
        return this;
    }

    /**
     * 设置机型信息。自定义机型将去除首尾空格，为空时忽略
     * 
     * @param model
     *            用户自定义的机型信息
     * @return 自定义参数构造器对象
     */
    public CustomParamBuilder setModel(String model) {
        if (model != null) {
            model = model.trim();
        }
        // Same rule as setChannel: null, empty or whitespace-only leaves the earlier model
        // unchanged.
        if (!TextUtils.isEmpty(model)) {
            this.model = model;
        }
        return this;
    }

    /**
     * 设置当前设备类型。只接受PLATFORM_PHONE、PLATFORM_PAD、PLATFORM_TV，其他值将被忽略
     * 
     * @param platformType
     *            设备类型
     * @return 自定义参数构造器对象
     */
    public CustomParamBuilder setPlatformType(int platformType) {
        // Any other code, e.g. 5 or PLATFORM_INVALID itself, falls to default and keeps the
        // current value, so a bad call cannot reset an accepted type.
        switch (platformType) {
        case PLATFORM_PHONE:
        case PLATFORM_PAD:
        case PLATFORM_TV:
            this.platformType = platformType;
            break;
        default:
            break;
        }
        return this;
    }

    /**
     * 获取设备类型
     * 
     * @return 设备类型，未设置时为PLATFORM_INVALID
     */
    public int getPlatformType() {
        return platformType;
    }

    /**
     *克隆当前自定义参数构造器
     * 
     * @return 返回包含自定义参数的构造器对象
     */
    @Override
    protected Object clone() {
        // Built through the constructor, not super.clone, so no CloneNotSupportedException can
        // occur. The two strings are shared references, and String is immutable, so neither
        // builder can alter the other's values.
        CustomParamBuilder cloned = new CustomParamBuilder();
        cloned.channel = channel;
        cloned.model = model;
        cloned.platformType = platformType;
        return cloned;
    }

    /**
     * 获取渠道
     * 
     * @return 渠道
     */
    public String getChannel() {
        return channel;
    }

    /**
     * 获取机型
     * 
     * @return 机型
     */
    public String getModel() {
        return model;
    }
}
