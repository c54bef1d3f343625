/*
 * Catches uncaught exceptions for the process. register saves the current default handler and
 * installs a CrashHandlerProxy in its place. reportCrash stores the stack trace, time and app
 * version through AnalyticsStore. forwardToDefault restores the saved handler and passes the
 * exception on to it once.
 */
package com.nd.analytics.core;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class CrashHandler {
	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * 截留UncaughtExceptionHandler
	 */
	private Thread.UncaughtExceptionHandler crashInterceptor = new CrashHandlerProxy(this);	
	
	public void register() {
		// The guard stops a second register from saving the proxy itself as the previous handler.
		if (defaultHandler == null) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(crashInterceptor);
		}
	}		
	
	/**
	 * 将异常交还给原有的默认处理器
	 */
	final void forwardToDefault(Thread t, Throwable e){
		// When no previous default handler existed, nothing is restored or forwarded.
		if (defaultHandler != null) {
			//恢复原有的默认handler
			Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
			defaultHandler.uncaughtException(t, e);	
			//再次调用无效，不会再次转发错误
			defaultHandler = null;
		}		
	}
	
	/**
	 * 保存崩溃信息
	 */
	final void reportCrash(Thread t, Throwable e){
		String msg = stackTraceToString(t, e);
		
		CrashRecord record = new CrashRecord();
		record.log = msg;
		if (record.log == null){
			record.log = "";
		}
		
		record.timeMillis = System.currentTimeMillis();
		record.versionName = DeviceInfo.getAppVersionName();		
		AnalyticsStore.insertErrorRecord(record);
	}
	
    private static String stackTraceToString(Thread t, Throwable e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        PrintStream ps = new PrintStream(baos, false);

        // printStackTrace writes the full trace, including causes, into the in-memory buffer that
        // is returned as a string.
        e.printStackTrace(ps);

        ps.flush();
        ps.close();
        return baos.toString();
    }	
}
