package com.syleza.sdk;

import android.content.Context;

/**
 * Logs an uncaught exception as a qg_exception event, saves the queue so the next start uploads
 * it, and hands the exception on to the handler that was installed before the SDK's first one.
 */
class CrashReporter implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    CrashReporter(Context context, String appId) {
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        this.previousHandler = previous instanceof CrashReporter ? ((CrashReporter) previous).previousHandler : previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            QG qg = QG.getInstance(context);
            qg.logException(SdkUtils.wrapException(context, new Exception(throwable)));
            qg.onStop();
        } catch (Exception e) {
            SdkUtils.log(LogLevel.DEBUG, "CrashReporter", "Exception in recording crash : %s", e);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
