/*
 * Collects app usage data. Public methods run on the caller's thread. They build event,
 * accumulated-event and session records, then post a task to one HandlerThread, so storage and
 * uploads run one after another on that worker. The constructor loads config and storage
 * synchronously, creates the SessionManager and queues InitTask. The worker tasks then call back
 * into saveLogin, flushBySendPolicy and flushAfterLogin, and every upload goes through
 * flushPending. lastDayMillis and lastLoginDayMillis are package fields that DayCheckTask reads
 * and writes on the worker to notice a new local day.
 */
package com.nd.analytics.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * 收集应用程序运行的信息，记录与上传都在单独的工作线程中执行
 */
public final class Analytics {
	/**
	 * 单独的线程做分析工作
	 */
	private Handler workHandler;
	
	private CrashHandler crashCatcher;
	private SessionManager sessionTracker;
	
    /**
     * Start of the local day, from toDayStart, whose login upload last succeeded. The -1 start
     * value makes the first day check count as a new day.
     */
    long lastDayMillis = -1;
    /**
     * Start of the local day whose login record was last stored offline. It stays -1 until the
     * first successful offline save.
     */
    long lastLoginDayMillis = -1;	
	
	/**
	 * 构建工作线程，初始化配置与存储
	 */
	public Analytics() {
		// The debug flag is read before anything else runs, so later debugLog calls in this setup
		// can print.
		DebugLog.checkDebugFlag();
		
		//构建一个线程，初始化该线程
		HandlerThread thread = new HandlerThread("9Analytics Thread");
		// getLooper returns null for a HandlerThread that has not been started, so the thread must
		// be started before the Handler is built.
		thread.start();
		
		//在工作线程上执行任务
		workHandler = new Handler(thread.getLooper());
		
		// Config and store are set up on the calling thread before InitTask is posted, so every
		// queued task finds them ready. sessionTracker also exists before any onResume call.
		AnalyticsConfig.load();
		AnalyticsStore.initialize();
		sessionTracker = new SessionManager(this);		
		workHandler.post(new InitTask(this));
	}
	
	/**
	 * A non-empty value from the param builder wins. Otherwise the reader's channel is used, or ""
	 * when it returns null, so the result is never null.
	 */
	public String getChannel(){
		if (AppConfig.paramBuilder == null){
			return getDefaultChannel();
		}
		
		String channelId = AppConfig.paramBuilder.getChannel();
		if (!TextUtils.isEmpty(channelId)){
			return channelId;
		}
		
		return getDefaultChannel();
	}
	
	private String getDefaultChannel(){
		String channelId = ChannelIdReader.getChannelId(AppConfig.appContext);
		if (channelId == null){
			channelId = "";
		}
		return channelId;
	}
	
	/**
	 * 注册崩溃处理器，并初始化渠道来源ID
	 */
    public void init() {
        // Only the first init call creates and registers a CrashHandler; later calls leave the
        // installed handler alone.
        if (crashCatcher == null) {
            crashCatcher = new CrashHandler();
            crashCatcher.register();
        }

        // A channel set beforehand is kept. The reader's result can still leave channelId null.
        if (TextUtils.isEmpty(AppConfig.channelId)) {
            AppConfig.channelId = ChannelIdReader.getChannelId(AppConfig.appContext);
        }
    }	

    /**
     * 格式化到本地时区当天00:00的毫秒数
     * 
     * @param millis
     *            参与运算日期，单位毫秒
     * @return 当天开始的毫秒数，出错时返回原值
     */
    static long toDayStart(long millis) {
        long dayMillis;
        try {
            Date date = new Date(millis);
            
            // Formatting as yyyy-MM-dd and parsing back drops the time of day in the default zone.
            // For example, 14:30 local time on a date becomes the millis of 00:00 local time on
            // that date.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            f.setTimeZone(TimeZone.getDefault());
            
            String strDate = f.format(date);
            dayMillis = f.parse(strDate).getTime();
        }
        catch (Exception ex) {
            // If parsing fails, the exact input time is returned, so day comparisons then compare
            // exact times.
            dayMillis = millis;
            ex.printStackTrace();
        }

        return dayMillis;
    }	    

    /**
     * Stores a login row stamped now, with the current userId. The store's result is returned so
     * callers can tell whether the row was written.
     */
    final boolean saveLogin(int networkType, boolean reinstall) {
        LoginRecord login = new LoginRecord();
        login.timeMillis = System.currentTimeMillis();
        login.uid = AppConfig.userId;
        login.netMode = networkType;
        login.reinstall = reinstall;

        return AnalyticsStore.insertLoginRecord(login);
    }	

    /**
     * 按发送策略尝试上传缓存的数据
     * 
     * @return boolean 有数据发送成功返回true，否则返回false
     */
    final boolean flushBySendPolicy() {
        boolean success = false;

        // In strict mode the interval alone decides. Otherwise a send needs permission, a
        // configured delay and that delay to have elapsed. With no delay configured, the
        // non-strict branch sends nothing here.
        if (AnalyticsConfig.isStrictSendPolicy()) {
            if (AnalyticsConfig.isIntervalElapsed()) {
                success = flushPending();
            }
        }
        else {
            if (AnalyticsConfig.isSendAllowed()) {
                if (AnalyticsConfig.hasSendDelay()) {
                    if (AnalyticsConfig.isDelayElapsed()) {
                        if (flushPending()) {
                            success = true;
                            // The recorded startup time is cleared only after at least one batch
                            // was sent.
                            AnalyticsConfig.clearStartupMillis();
                        }
                    }
                }
            }
        }

        return success;
    }	
	
	public void onStartup() {
		workHandler.post(new StartupTask(this));
	}

    public void saveSession(SessionRecord session) {
        workHandler.post(new SaveSessionTask(this, session));
    }

    /**
     * With sending allowed and no delay, it flushes at once. With a delay that is already
     * configured, it flushes and clears the startup time on success. Otherwise it only records the
     * startup time and returns false.
     */
    final boolean flushAfterLogin() {
        boolean hasSend = false;

        if (AnalyticsConfig.isSendAllowed()) {
            if (AnalyticsConfig.hasSendDelay()) {
                if (AnalyticsConfig.isDelayConfigured()) {
                    if (flushPending()) {
                        AnalyticsConfig.clearStartupMillis();
                        hasSend = true;
                    }
                }
                else {
                    // No upload happens on this path; the current time is recorded for a later
                    // delay check.
                    AnalyticsConfig.recordStartupNow();
                }
            }
            else {
                hasSend = flushPending();
            }
        }

        return hasSend;
    }

    /**
     * Uploads batch after batch while each one succeeds and isLastBatch() is false. It stops
     * at the first failure. When Wi-Fi only is set, nothing is sent off Wi-Fi. Returns true if any
     * batch was sent.
     */
    private boolean flushPending() {
        EventUploadTask pending;
        boolean success = false;

        // When there is no connection, nothing is attempted and false is returned.
        if (DeviceInfo.isNetworkConnected()) {
            if (AnalyticsConfig.isWifiOnly()) {
                if (DeviceInfo.isWifiConnected()) {
                    EventUploadTask unfinished = null;

                    do {
                        // A new EventUploadTask is built from appContext on each pass. The
                        // unfinished variable only decides whether the loop goes round again.
                        pending = new EventUploadTask(AppConfig.appContext);

                        if (HttpSender.send(pending)) {
                            success = true;

                            if (pending.isLastBatch()) {
                                unfinished = null;
                            }
                            else {
                                unfinished = pending;
                            }
                        }
                        else {
                            unfinished = null;
                        }
                    } while (unfinished != null);
                }
            }
            else {
                EventUploadTask unfinished = null;

                do {
                    pending = new EventUploadTask(AppConfig.appContext);

                    if (HttpSender.send(pending)) {
                        success = true;

                        if (pending.isLastBatch()) {
                            unfinished = null;
                        }
                        else {
                            unfinished = pending;
                        }
                    }
                    else {
                        unfinished = null;
                    }
                } while (unfinished != null);
            }
        }

        return success;
    }	

	/**
     * 界面进入前台时调用
	 */
	public void onResume(Context act) {
		// onResume and onPause go straight to SessionManager on the caller's thread, not through
		// the worker.
		sessionTracker.start(act);
	}

    public void onPause(Context act) {
        sessionTracker.stop(act);
    }	    

	/**
     * 在工作线程中保存带自定义参数的事件
     */
    public void saveEventWithParams(Context context, int moduleId, int eventId, String label, Map<String, String> params, String valuesList) {

        // The record is built here on the caller's thread, so its time, network type and session
        // start reflect the moment of the call, not when the worker runs it.
        workHandler.post(new SaveEventTask(this, buildEventRecord(moduleId, eventId, label, params, valuesList)));
    }

	public void saveAccumulatedEvent(Context context, int moduleId, int eventId, String label) {
        workHandler.post(new SaveEventAccTask(this, buildEventAcc(moduleId, eventId, label)));
    }	
	
    /**
     * 检查是否是新的一天
     */
    public void checkDayChange(Context context) {
        // The context argument is not used; the check runs on the worker.
        workHandler.post(new DayCheckTask(this));
    }    

    private SessionStat buildEventAcc(int moduleId, int eventId, String label) {
        SessionStat acc = new SessionStat();
        acc.moduleId = moduleId;
        acc.eventId = eventId;
        acc.label = label;
        // A null label is stored as "".
        if (acc.label == null) {
            acc.label = "";
        }
        acc.firstTime = System.currentTimeMillis();

        return acc;
    }

    private EventRecord buildEventRecord(int moduleId, int eventId, String label, Map<String, String> params, String valuesList) {
        EventRecord rec = new EventRecord();
        rec.moduleId = moduleId;
        rec.eventId = eventId;
        rec.label = label;

        if (rec.label == null) {
            rec.label = "";
        }

        rec.uid = AppConfig.userId;

        rec.netMode = DeviceInfo.getNetworkType();
        rec.timeMillis = System.currentTimeMillis();
        // Events are tied to the session start that SessionManager reports at call time.
        rec.sessionStartMillis = sessionTracker.getSessionStartTime();
        rec.valuesList = valuesList;
        // The values list is cut to at most 200 characters.
        if (rec.valuesList != null && rec.valuesList.length() > 200) {
            rec.valuesList = rec.valuesList.substring(0, 200);
        }

        // 自定义参数最多保留10个
        if (params != null) {
            // The caller's map is trimmed in place. The first keys its iterator returns are
            // removed until 10 remain, so which keys go depends on the map's iteration order. For
            // example, 13 entries gives removeNum 3 and removes three keys. An unmodifiable map
            // would throw from iterator.remove.
            if (params.size() > 10) {
                int removeNum = params.size() - 10;
                Iterator<String> iterator = params.keySet().iterator();
                while (iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                    removeNum--;
                    if (removeNum <= 0) {
                        break;
                    }
                }
            }
        }
        // extras holds the same map object the caller passed in.
        rec.extras = params;

        return rec;
	}


}
