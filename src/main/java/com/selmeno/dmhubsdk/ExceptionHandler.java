/*
 * Installs a process-wide uncaught-exception handler. On a crash it records the reason through the
 * shared core and asks the core to flush. It then passes the crash to whatever default handler was
 * in place before, or ends the process itself if there was none.
 */
package com.selmeno.dmhubsdk;

import com.selmeno.dmhubsdk.internal.DMHubCore;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    public final Thread.UncaughtExceptionHandler defaultHandler;

    public ExceptionHandler() {
        // Captured before this object replaces the global default, so crashes can still be passed
        // on; null when no default existed.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static ExceptionHandler instance = null;

    /**
     * Constructing the handler swaps the global default, so the lock keeps concurrent callers from
     * creating more than one.
     */
    public static void install() {
        if (instance == null) {
            synchronized (ExceptionHandler.class) {
                if (instance == null)
                    instance = new ExceptionHandler();
            }
        }
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        // withInstance skips the callback when no core exists yet, so a crash before
        // initialization is passed on without being tracked.
        DMHubCore.withInstance(new DMHubCore.CoreCallback() {
            @Override
            public void run(DMHubCore core) {
                core.trackCrashedReason(throwable.toString());
            }
        });
        DMHubCore.withInstance(new DMHubCore.CoreCallback() {
            @Override
            public void run(DMHubCore core) {
                core.flush();
            }
        });
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            // With no earlier handler, the process waits 400 ms and is then killed, with
            // System.exit as a last step.
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
