/*
 * Runs the freeze check on its own thread. Each round posts a no-op task to the main looper, waits
 * up to the timeout for it to run, and reports the outcome through callbacks. The state moves
 * Stopped, Running, StopCalled, Stopped through compare-and-set steps, so a stop takes effect only
 * at the top of the next round, and resume can cancel a pending stop before then.
 */
package com.lanlevel.anrchecker;

import static com.lanlevel.anrchecker.TestLoopState.*;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class TestLoop implements Runnable {
    final int mCheckInterval;
    final int mCheckTimeout;
    private final int mPositiveCheckTimeout;
    private final BooleanSupplier mWasPause;
    private final Runnable mOnTestStarted;
    private final Consumer<TestLoopState> mOnState;
    private final Consumer<Boolean> mOnResult;
    final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile TestLoopState mState = Stopped;

    public TestLoop(int checkInterval, int checkTimeout, int positiveCheckTimeout, CheckerLogger logger,
                    BooleanSupplier wasPause, Runnable onTestStarted, Consumer<TestLoopState> onState,
                    Consumer<Boolean> onResult) {
        mCheckInterval = checkInterval;
        mCheckTimeout = checkTimeout;
        mPositiveCheckTimeout = positiveCheckTimeout;
        mWasPause = wasPause;
        mOnTestStarted = onTestStarted;
        mOnState = onState;
        mOnResult = onResult;
    }

    public TestLoopState getState() {
        return mState;
    }

    public void resume() {
        changeState(StopCalled, Running);
    }

    public void stop() {
        changeState(Running, StopCalled);
    }

    @Override
    public void run() {
        changeState(Stopped, Running);
        try {
            while (!changeState(StopCalled, Stopped)) {
                mOnTestStarted.run();
                CountDownLatch answered = new CountDownLatch(1);
                mMainHandler.post(answered::countDown);
                boolean passed = answered.await(mCheckTimeout, TimeUnit.MILLISECONDS);
                // A pass is always reported; a timeout is dropped when the pause supplier returns
                // true.
                if (passed || !mWasPause.getAsBoolean()) {
                    mOnResult.accept(passed);
                }
                // So that one freeze is reported once
                answered.await(mPositiveCheckTimeout, TimeUnit.MILLISECONDS);
                // The sleep comes after the extra wait, so a frozen round lasts about timeout +
                // positive timeout + interval, e.g. 200 + 9 + 100 = 309 ms.
                Thread.sleep(mCheckInterval);
            }
        } catch (InterruptedException e) {
            // On interrupt, whatever the current state is becomes Stopped, so the callbacks see
            // the loop end.
            changeState(mState, Stopped);
        }
    }

    /**
     * Synchronized compare-and-set: when the state differs from the expected one, it returns false
     * without notifying, so stop on a loop that isn't running does nothing.
     */
    private synchronized boolean changeState(TestLoopState from, TestLoopState to) {
        if (mState != from) {
            return false;
        }
        mState = to;
        mOnState.accept(to);
        return true;
    }
}
