/*
 * Static entry point for the analytics SDK. setUid, setCustomParamBuilder,
 * setReportStartupOnlyOnceADay and setContinuousSessionMillis write straight into AppConfig
 * statics. initialize stores the application context and creates the single Analytics engine. On
 * the first call it also copies appId and appKey from the settings. Session, event, startup and
 * channel calls forward to that engine. They throw NullPointerException if initialize has not run,
 * so initialize must come before any of them.
 */
package com.nd.analytics;

import android.content.Context;
import android.util.Log;

import com.baidu.android.bba.common.util.CommonParam;
import com.nd.analytics.core.AppConfig;
import com.nd.analytics.core.Analytics;

import java.util.Map;

/**
 * 分析引擎类
 * <p/>
 * 分析引擎类提供分析引擎需要的初始化操作，包括初始化、自定义参数设置、用户ID设置、模块事件记录功能
 */

public final class NdAnalytics {

    /**
     * All state is static, so instances are never created.
     */
    private NdAnalytics() {
    }

    /**
     * One engine is shared by every call. While it is null, ensureInitialized and getChannel throw
     * instead of forwarding.
     */
    private static Analytics engine = null;

    private static final String VERSION_NAME = "V2.3";

    /**
     * 获取版本号
     * 
     * @return 当前版本号
     */
    public static String getVersion() {
        return VERSION_NAME;
    }

    /**
     * 设置用户id
     * 
     * @param uid
     *            用户ID
     */
    public static void setUid(String uid) {
        // Stored without checks; null or empty goes straight into AppConfig.userId.
        AppConfig.userId = uid;
    }

    /**
     * 设置自定义参数
     * <p>
     * 保存传入构造器的副本；传入null时使用一个空的构造器
     * </p>
     * 
     * @param customParamBuilder
     *            自定义参数构造器对象
     */
    public static void setCustomParamBuilder(CustomParamBuilder customParamBuilder) {
        // Passing null installs a fresh builder with no channel, no model and PLATFORM_INVALID,
        // replacing any earlier one.
        if (null == customParamBuilder) {
            AppConfig.paramBuilder = new CustomParamBuilder();
        } else {
            // A copy is stored, so setters called on the caller's builder afterwards do not change
            // what AppConfig holds.
            AppConfig.paramBuilder = (CustomParamBuilder) customParamBuilder.clone();
        }
    }

    /**
     * 设置启动日志是否每天只上报一次
     *
     * @param onlyOnceADay 是否每天只上报一次；false时每次调用都上报
     */
    public static void setReportStartupOnlyOnceADay(boolean onlyOnceADay) {
        // The flag is inverted on the way in: passing true stores false in
        // reportStartupOnEveryCall.
        AppConfig.reportStartupOnEveryCall = !onlyOnceADay;
    }

    /**
     * 初始化9Analytics模块
     * <p/>
     * 保存应用上下文及NdAnalyticsSettings中的appId和appKey，并初始化分析引擎。
     * 
     * @param context
     *            Activity上下文
     * @param settings
     *            配置项
     */
    public static void initialize(Context context, NdAnalyticsSettings settings) {
        if (context == null) {
            throw new NullPointerException("9Analytics : Null context");
        }
        // The application context is kept rather than the passed context. It is written before the
        // settings check, so it is stored even when that check then throws.
        AppConfig.appContext = context.getApplicationContext();

        if (settings == null) {
            throw new NullPointerException("9Analytics : settings hasn't been initialized.");
        }

        // appId and appKey are copied only by the call that creates the engine. Later initialize
        // calls with other settings keep the first values but still run init again below.
        if (engine == null) {
            engine = new Analytics();
            AppConfig.appId = settings.getAppId();
            AppConfig.appKey = settings.getAppKey();
        }

        engine.init();
    }
    /**
     * 设置会话连续的时间
     *
     * 传入值会被限制在MIN_CONTINUOUS_SESSION_MILLIS与MAX_CONTINUOUS_SESSION_MILLIS之间。
     * @param continuousSessionMillis 会话连续的时间（毫秒）
     */
    public static void setContinuousSessionMillis(long continuousSessionMillis) {
        long millis = continuousSessionMillis;
        // Clamps to the range 5000 to 86400000 ms and logs when clamping. For example, 1000
        // becomes 5000, 172800000 (two days) becomes 86400000, and 60000 passes unchanged.
        if(continuousSessionMillis < MIN_CONTINUOUS_SESSION_MILLIS) {
            Log.d("9Analytics", "Session continue millis too short.");
            millis = MIN_CONTINUOUS_SESSION_MILLIS;
        }else if(continuousSessionMillis > MAX_CONTINUOUS_SESSION_MILLIS){
            Log.d("9Analytics", "Session continue millis too long.");
            millis = MAX_CONTINUOUS_SESSION_MILLIS;
        }
        AppConfig.sessionTimeout = millis;
    }

    public final static long MIN_CONTINUOUS_SESSION_MILLIS = 5000L;

    /**
     * 24 hours in milliseconds: 1000 * 60 * 60 * 24 = 86400000.
     */
    public final static long MAX_CONTINUOUS_SESSION_MILLIS = 1000L * 60L * 60L * 24L;

    /**
     * 30 seconds, which lies inside the clamp range above.
     */
    public final static long DEFAULT_CONTINUOUS_SESSION_MILLIS = 30000L;

    /**
     * 上报会话开始
     * 
     * @param context
     *            当前Activity上下文
     */
    public static void onStartSession(Context context) {
        // Throws before the engine is touched if initialize has not run or context is null.
        ensureInitialized(context);
        engine.onResume(context);
    }

    /**
     * 上报会话结束
     * 
     * @param context
     *            Activity上下文
     */
    public static void onStopSession(Context context) {
        ensureInitialized(context);
        engine.onPause(context);
    }

    /**
     * The engine is checked before the context, so a null context before initialize reports the
     * initialization message.
     */
    private static void ensureInitialized(Context context) {
        if (engine == null) {
            throw new NullPointerException("9Analytics : hasn't been initialized.");
        }
        if (context == null) {
            throw new NullPointerException("9Analytics : Null context");
        }
    }

    /**
     * 获取当前渠道
     * 
     * @param context
     *            Activity上下文
     * @return 返回当前渠道
     */
    public static String getChannel(Context context) {
        // Unlike the event methods, this does not check context, and the argument is never passed
        // on.
        if (engine == null) {
            throw new NullPointerException("9Analytics : hasn't been initialized.");
        }
        return engine.getChannel();
    }

    /**
     * 汇报事件
     *
     * @param activity
     *            Activity上下文
     * @param eventId
     *            事件ID
     */
    public static void onEvent(Context activity, int eventId) {
        ensureInitialized(activity);
        // Uses module id 0 with null label, extensions and values. The sub-module variants differ
        // only in passing their own moduleId in that slot.
        engine.saveEventWithParams(activity, 0, eventId, null, null, null);
    }

    /**
     * 汇报带自定义参数的事件
     * 
     * @param context
     *            上下文
     * @param eventId
     *            事件ID
     * @param label
     *            事件标签
     * @param extensions
     *            由用户自定义的key-value形式的关键数据对
     * @param valuesList
     *            由用户自定义的附加数据
     */
    public static void onEvent(Context context, int eventId, String label, Map<String, String> extensions,
            String valuesList) {
        ensureInitialized(context);
        engine.saveEventWithParams(context, 0, eventId, label, extensions, valuesList);
    }

    /**
     * 汇报带标签的事件
     *
     * @param context
     *            上下文
     * @param eventId
     *            事件ID
     * @param label
     *            事件标签
     */
    public static void onEvent(Context context, int eventId, String label) {
        ensureInitialized(context);
        engine.saveEventWithParams(context, 0, eventId, label, null, null);
    }

    /**
     * 汇报累计事件
     *
     * @param context
     *            上下文
     * @param eventId
     *            事件ID
     */
    public static void onAccumulatedEvent(Context context, int eventId) {
        ensureInitialized(context);
        // Accumulated events go through saveAccumulatedEvent, a separate engine path from
        // saveEventWithParams, here with module 0 and no label.
        engine.saveAccumulatedEvent(context, 0, eventId, null);
    }

    /**
     * 汇报带标签的累计事件
     *
     * @param context
     *            上下文
     * @param eventId
     *            事件ID
     * @param label
     *            事件标签
     */
    public static void onAccumulatedEvent(Context context, int eventId, String label) {
        ensureInitialized(context);
        engine.saveAccumulatedEvent(context, 0, eventId, label);
    }

    /**
     * 汇报启动
     *
     * @param context
     *            上下文
     */
    public static void startup(Context context) {
        ensureInitialized(context);
        // Startup is reported through the engine's checkDayChange rather than through a save call.
        engine.checkDayChange(context);
    }

    /**
     * 汇报子模块事件
     *
     * @param context
     *            上下文
     * @param moduleId
     *            模块ID
     * @param eventId
     *            事件ID
     */
    public static void onSubModuleEvent(Context context, int moduleId, int eventId) {
        ensureInitialized(context);
        engine.saveEventWithParams(context, moduleId, eventId, null, null, null);
    }

    /**
     * 汇报带自定义参数的子模块事件
     * 
     * @param context
     *            上下文
     * @param moduleId
     *            模块ID
     * @param eventId
     *            事件ID
     * @param label
     *            事件标签
     * @param extensions
     *            由用户自定义的key-value形式的关键数据对
     * @param valuesList
     *            由用户自定义的附加数据
     */
    public static void onSubModuleEvent(Context context, int moduleId, int eventId, String label,
            Map<String, String> extensions, String valuesList) {
        ensureInitialized(context);
        engine.saveEventWithParams(context, moduleId, eventId, label, extensions, valuesList);
    }

    /**
     * 汇报子模块累计事件
     *
     * @param context
     *            上下文
     * @param moduleId
     *            模块ID
     * @param eventId
     *            事件ID
     */
    public static void onSubModuleAccumulatedEvent(Context context, int moduleId, int eventId) {
        ensureInitialized(context);
        engine.saveAccumulatedEvent(context, moduleId, eventId, null);
    }

    /**
     * 汇报带标签的子模块累计事件
     *
     * @param context
     *            上下文
     * @param moduleId
     *            模块ID
     * @param eventId
     *            事件ID
     * @param label
     *            事件标签
     */
    public static void onSubModuleAccumulatedEvent(Context context, int moduleId, int eventId, String label) {
        ensureInitialized(context);
        engine.saveAccumulatedEvent(context, moduleId, eventId, label);
    }

    /**
     * 获取用户的CUID
     * 
     * @param context
     *            上下文
     * @return 返回用户的CUID，出错时返回空字符串
     */
    public static String getCUID(Context context) {
        // Needs neither initialize nor a context check. This initial value is returned when
        // CommonParam.getCUID throws, and the exception is only printed.
        String cuid = "";
        try {
            cuid = CommonParam.getCUID(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cuid;
    }
}
