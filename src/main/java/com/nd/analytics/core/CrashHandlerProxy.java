/*
 * Installed as the default uncaught-exception handler: it has its CrashHandler owner record the
 * crash, then hands the exception on.
 */
package com.nd.analytics.core;

/**
 * 默认的未捕获异常处理器：先保存崩溃信息，再交还给原有的处理器
 */
final class CrashHandlerProxy implements Thread.UncaughtExceptionHandler {
    private final CrashHandler owner;

    CrashHandlerProxy(CrashHandler owner) {
        this.owner = owner;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The finally keeps the hand-off even if recording the crash throws.
        try {
            owner.reportCrash(t, e);
        } finally {
            owner.forwardToDefault(t, e);
        }
    }
}
