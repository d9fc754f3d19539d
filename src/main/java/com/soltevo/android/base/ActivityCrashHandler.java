/*
 * Process-wide uncaught exception handler that logs and swallows crashes from threads whose names
 * start with AdWorker, and hands every other crash to the handler it replaced.
 */
package com.soltevo.android.base;

class ActivityCrashHandler implements Thread.UncaughtExceptionHandler {

    final BaseActivity activity;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    ActivityCrashHandler(BaseActivity baseActivity, Thread.UncaughtExceptionHandler oldHandler) {
        activity = baseActivity;
        defaultHandler = oldHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (thread.getName().startsWith("AdWorker")) {
            Logger2.log("ADMOB", "AdWorker thread thrown an exception." + ex);
        }
        else {
            // With no previous handler to chain to, the crash is rethrown wrapped in a
            // RuntimeException.
            if (defaultHandler != null)
                defaultHandler.uncaughtException(thread, ex);
            else
                throw new RuntimeException("No default uncaught exception handler.", ex);
        }
    }
}
