/*
 * Builds the startup report sent to AppConfig.appUseUrl and stores the configuration the server
 * returns. buildBody gathers device, app and user values into one JSON object, preferring the
 * custom model from AppConfig.paramBuilder. onReceived reads six settings from the answer and
 * saves each one through AnalyticsConfig. setReinstall must be called before the body is built for
 * the flag to be sent.
 */
package com.nd.analytics.core;

import android.content.Context;
import android.text.TextUtils;

import com.nd.analytics.NdAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动（登录）上报：发送设备与应用信息，应用服务器返回的配置
 */
public class LoginUploadTask extends BaseRequest {
    public static final int ACTION_LOGIN = 1;
    /**
     * EventUploadTask uses this version too, so both actions carry the same number.
     */
    static final int PROTOCOL_VERSION = 1;

    private final Context context;
    private boolean reinstall;

    public LoginUploadTask(Context context) {
        super(context);
        this.context = context;
        baseUrl = AppConfig.appUseUrl;
        action = ACTION_LOGIN;
        protocolVersion = PROTOCOL_VERSION;
    }

    public void setReinstall(boolean reinstall) {
        this.reinstall = reinstall;
    }

    @Override
    protected String buildBody() {
        String model = AppConfig.paramBuilder.getModel();
        // A null or empty custom model falls back to the device's own model.
        if (TextUtils.isEmpty(model)) {
            model = DeviceInfo.getDeviceModel();
        }
        try {
            JSONObject body = new JSONObject();
            body.put("cuid", DeviceInfo.getCuid());
            body.put("deviceid", DeviceInfo.getDeviceId());
            body.put("mac", DeviceInfo.getMacAddress());
            body.put("sdkversion", DeviceInfo.getSdkVersion());
            body.put("osversion", DeviceInfo.getOsVersion());
            body.put("model", model);
            body.put("timezone", DeviceInfo.getTimeZoneOffset());
            body.put("locale", DeviceInfo.getLocale());
            body.put("appversion", DeviceInfo.getAppVersionName());
            body.put("nettype", DeviceInfo.getNetworkType());
            body.put("rooted", AnalyticsConfig.isRooted());
            // getChannel resolves the channel for this context; ChannelTest shows a custom channel
            // taking precedence over the one read from assets.
            body.put("channel", NdAnalytics.getChannel(context));
            body.put("platform", AppConfig.paramBuilder.getPlatformType());
            body.put("uid", AppConfig.userId);
            body.put("reinstall", reinstall);
            // Sends back the revision that onReceived saved from an earlier answer.
            body.put("revision", AnalyticsConfig.getRevision());
            body.put("version", NdAnalytics.getVersion());
            return body.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 保存服务器下发的配置
     */
    @Override
    protected void onReceived(String responseData) {
        try {
            JSONObject config = new JSONObject(responseData);
            // The keys are read in order, and a missing or mistyped one throws. Settings read
            // before it stay saved and the rest are skipped: an answer without "switches" keeps
            // the new revision, policy and interval but not wifiOnly or delay.
            AnalyticsConfig.saveRevision(config.getInt("revision"));
            AnalyticsConfig.saveSendPolicy(config.getInt("policy"));
            AnalyticsConfig.saveInterval(config.getInt("interval"));
            AnalyticsConfig.saveSwitches(config.getInt("switches"));
            AnalyticsConfig.saveWifiOnly(config.getBoolean("wifiOnly"));
            AnalyticsConfig.saveSendDelay(config.getLong("delay"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
