/*
 * Tracks one analytics session across nested start and stop calls and carries it over short gaps
 * by storing a relay session in AnalyticsConfig. Only the first start of a nesting resolves the
 * stored session, either resuming it or starting fresh, and stop saves the current start and end
 * times for the next start to find. Session start and a finished old session are reported to the
 * Analytics listener, which is held weakly; once it is collected, those notifications are skipped.
 */
package com.nd.analytics.core;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Session管理器
 */
public class SessionManager
{
	/**
	 * Count of unmatched start calls; only the call that raises it to 1 looks up or creates a
	 * session.
	 */
	private int sessionDepth = 0;
	private long sessionStartTime = 0;
	private WeakReference<Analytics> listenerRef;

	public SessionManager(Analytics listener)
	{
		listenerRef = new WeakReference<Analytics>(listener);
	}

	public synchronized void start(Context context)
	{
		sessionDepth++;
		if( sessionDepth > 1 )
		{
			return;
		}

		// 上次会话未超时则继续使用，否则开始新会话
		long curTime = System.currentTimeMillis();
		SessionRecord sessionRecord = findLastSession(curTime);
		if( null == sessionRecord )
		{
			DebugLog.debugLog("9Analytics", "Start new session.");
			sessionStartTime = curTime;
			notifySessionStart();
		}
		else
		{
			DebugLog.debugLog("9Analytics", "Resume last session.");
			sessionStartTime = sessionRecord.beginTimeMillis;
		}
	}

	private void notifySessionStart()
	{
		Analytics listener = listenerRef.get();
		if( null != listener )
		{
			listener.onStartup();
		}
	}

	private void notifySessionEnd(SessionRecord session)
	{
		Analytics listener = listenerRef.get();
		if( null != listener )
		{
			listener.saveSession(session);
		}
	}

	public synchronized void stop(Context context)
	{
		if( sessionDepth <= 0 )
		{
			return;
		}

		DebugLog.debugLog("9Analytics", "Stop session.");

		// A single stop ends the session however many starts were nested.
		sessionDepth = 0;

		saveSession(sessionStartTime, System.currentTimeMillis());
		sessionStartTime = 0;
	}

	public synchronized long getSessionStartTime()
	{
		return sessionStartTime;
	}

	private SessionRecord findLastSession(long curTime)
	{
		SessionRecord session = AnalyticsConfig.loadRelaySession();
		if( session != null )
		{
			// A stored end time later than now means the clock went backwards, so the stored
			// session is dropped without being reported.
			if( curTime < session.endTimeMillis )
			{
				removeSession(session.beginTimeMillis, session.endTimeMillis);
				return null;
			}

			// With a timeout of 30000 ms, a session ending at 100000 is resumed at 120000 (gap
			// 20000) but closed at 140000 (gap 40000).
			if( curTime - session.endTimeMillis < AppConfig.sessionTimeout )
			{
				return session;
			}

			// A timed-out session is removed from storage and then handed to the listener to be
			// saved.
			removeSession(session.beginTimeMillis, session.endTimeMillis);

			notifySessionEnd(session);
		}

		return null;
	}

	private void saveSession(long startTime, long endTime)
	{
		AnalyticsConfig.saveRelaySession(startTime, endTime, AppConfig.userId);
	}

	private void removeSession(long startTime, long endTime)
	{
		AnalyticsConfig.clearRelaySession(startTime, endTime);
	}
}
