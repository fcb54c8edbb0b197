/*
 * Simulates a main-thread freeze. A helper thread takes this object's monitor and holds it for two
 * check cycles, then a task posted to the main thread waits for the same monitor and blocks it.
 */
package com.lanlevel.anrchecker;

import java.util.concurrent.CountDownLatch;

public class TestAnrGenerator implements Runnable {
    private final TestLoop mTestLoop;

    public TestAnrGenerator(TestLoop testLoop) {
        mTestLoop = testLoop;
    }

    @Override
    public void run() {
        // The latch makes sure the helper owns the monitor before the main-thread task is posted;
        // otherwise the task could take it first and not block.
        CountDownLatch locked = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (this) {
                locked.countDown();
                try {
                    // Two turns of the loop
                    Thread.sleep(2L * (mTestLoop.mCheckInterval + mTestLoop.mCheckTimeout));
                } catch (InterruptedException ignored) {
                }
            }
        }, "AnrChecker test ANR").start();
        try {
            locked.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mTestLoop.mMainHandler.post(() -> {
            synchronized (this) {
            }
        });
    }
}
