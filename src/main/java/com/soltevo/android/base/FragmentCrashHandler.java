/*
 * Process-wide uncaught exception handler installed by BaseFragment, behaving like
 * ActivityCrashHandler: crashes on threads whose names start with AdWorker are only logged, and
 * all others go to the handler it replaced.
 */
package com.soltevo.android.base;

class FragmentCrashHandler implements Thread.UncaughtExceptionHandler {

    final BaseFragment fragment;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    FragmentCrashHandler(BaseFragment baseFragment, Thread.UncaughtExceptionHandler oldHandler) {
        fragment = baseFragment;
        defaultHandler = oldHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (thread.getName().startsWith("AdWorker")) {
            Logger2.log("ADMOB", "AdWorker thread thrown an exception." + ex);
        }
        else {
            // If there was no previous handler, the crash is rethrown wrapped in a
            // RuntimeException.
            if (defaultHandler != null)
                defaultHandler.uncaughtException(thread, ex);
            else
                throw new RuntimeException("No default uncaught exception handler.", ex);
        }
    }
}
