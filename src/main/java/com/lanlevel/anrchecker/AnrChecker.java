/*
 * Watches for app-not-responding hangs by running a TestLoop on one background thread and reacting
 * to its callbacks. The constructor maps the integer log level, builds the shared logger and
 * lifecycle observer, and gives the loop a pause-flag supplier plus handlers for test start, loop
 * state and test result. start() either submits the loop or resumes it, and stop() asks it to
 * stop. A failed check logs thread state and, when auto-killing is on, ends the process.
 */
package com.lanlevel.anrchecker;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnrChecker {
    public final int mCheckInterval;
    public final int mCheckTimeout;
    @NonNull
    private final CheckerLogger mLogger;
    private final int mHealthPositiveCheckTimeout;
    @NonNull
    private final ExecutorService mExecutorService;
    @NonNull
    private final TestLoop mTestLoop;
    @NonNull
    private final CheckerLifecycleObserver mLifecycleObserver;

    public final boolean mUseAutoKilling;

    public final LogLevel mLogLevel;

    public AnrChecker(int checkInterval, int checkTimeout, int positiveCheckTimeout, int logLevel, boolean useAutoKilling) {
        mCheckInterval = checkInterval;
        mCheckTimeout = checkTimeout;
        mHealthPositiveCheckTimeout = positiveCheckTimeout;
        mLogLevel = getLogLevelFromInt(logLevel);
        mLogger = new CheckerLogger(mLogLevel);
        // The logger only exists from here on, so an unknown level is reported now
        if (logLevel != 0 && logLevel != 1) {
            mLogger.logError("Unknown log level");
        }
        mUseAutoKilling = useAutoKilling;
        // With one worker thread, a second execute call would sit queued behind a loop that is
        // still running.
        mExecutorService = Executors.newSingleThreadExecutor();
        mLifecycleObserver = new CheckerLifecycleObserver();
        mTestLoop = new TestLoop(
                mCheckInterval,
                mCheckTimeout,
                mHealthPositiveCheckTimeout,
                mLogger,
                mLifecycleObserver::getWasPause,
                this::handleTestStarted,
                this::handleTestLoopState,
                this::handleTestResult);
        mLogger.log(LogLevel.Production, "Created");
    }

    public void start() {
        // Only a Stopped loop is submitted afresh; every other state is resumed in place.
        if (mTestLoop.getState() == TestLoopState.Stopped) {
            mLogger.log(LogLevel.Production, "Calling start of test cycle");
            mExecutorService.execute(mTestLoop);
        } else {
            mLogger.log(LogLevel.Production, "Calling resume of test cycle");
            mTestLoop.resume();
        }
    }

    public void stop() {
        mLogger.log(LogLevel.Production, "Calling stop of test cycle");
        mTestLoop.stop();
    }

    public void generateTestANR() {
        mLogger.log(LogLevel.Debug, "Test ANR generation started");
        mLogger.log(LogLevel.Debug, "Generating locked thread");
        // run() is called directly, so the generator runs on the caller's thread.
        new TestAnrGenerator(mTestLoop).run();
        mLogger.log(LogLevel.Debug, "Test ANR is ready. Waiting for report");
    }

    @NonNull
    private LogLevel getLogLevelFromInt(int logLevel) {
        // For example, 0 gives Debug, while 1 or any other value such as 5 gives Production; the
        // constructor also logs an error for the 5.
        switch (logLevel) {
            case 0:
                return LogLevel.Debug;
            case 1:
                return LogLevel.Production;
            default:
                return LogLevel.Production;
        }
    }

    /**
     * Clears the observer so the pause flag the loop reads through getWasPause starts fresh for
     * this test.
     */
    private void handleTestStarted() {
        mLifecycleObserver.reset();
    }

    private void handleTestLoopState(TestLoopState state) {
        // States other than Running and StopCalled are only logged.
        switch (state) {
            case Running:
                mLifecycleObserver.registerLifecycleObserver();
                break;
            case StopCalled:
                mLifecycleObserver.unregisterLifecycleObserver();
                break;
        }
        mLogger.log(LogLevel.Debug, "Test loop in state: " + state);
    }

    private void handleTestResult(boolean result) {
        if (result) {
            mLogger.log(LogLevel.Debug, "Anr check passed");
        } else {
            mLogger.log(LogLevel.Debug, "Anr check failed in timeout " + mCheckTimeout + " ms.");
            handleTestFail();
        }
    }

    private void handleTestFail() {
        mLogger.logThreadsState();
        if (mUseAutoKilling) {
            killApp();
        }
    }

    private void killApp() {
        mLogger.log(LogLevel.Debug, "App killing");
        // System.exit runs only if killProcess returns.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
