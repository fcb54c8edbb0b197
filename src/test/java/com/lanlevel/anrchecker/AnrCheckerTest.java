/*
 * Robolectric tests that check the checker through messages logged under the library tag. The loop
 * runs on its own thread while the main looper only advances when idled, so the tests drive the
 * looper by hand and poll the log for expected text.
 */
package com.lanlevel.anrchecker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.lifecycle.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnrCheckerTest {
    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("AnrChecker").toString().contains(text);
    }

    static void idleUntil(String text) throws Exception {
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds in total before the
        // assertion fails.
        for (int i = 0; i < 500 && !logged(text); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(text, logged(text));
    }

    @Test
    public void watchSkipPauseStopAndStartAgain() throws Exception {
        AnrChecker checker = new AnrChecker(9, 1000, 9, 0, false);
        checker.start();
        idleUntil("Anr check passed");
        Thread.sleep(200);
        // Pausing the process lifecycle sets the pause flag, so the checks that time out during
        // the next second, while the looper isn't idled, must not log a failure.
        LifecycleRegistry lifecycle = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        Thread.sleep(1000);
        assertTrue(!logged("failed"));
        checker.stop();
        ShadowLog.clear();
        checker.start();
        assertTrue(logged("Calling resume") && logged("state: Running"));
        checker.stop();
        idleUntil("state: Stopped");
        ShadowLog.clear();
        checker.start();
        idleUntil("Anr check passed");
        checker.stop();
        idleUntil("state: Stopped");
    }

    @Test
    public void testAnrIsReportedWithDumpAtUnknownLogLevel() {
        // The asserted messages require an unknown-level notice for these arguments and a thread
        // dump while the generated freeze blocks the main thread, with no failed check logged.
        AnrChecker checker = new AnrChecker(100, 200, 9, 7, false);
        checker.start();
        checker.generateTestANR();
        shadowOf(getMainLooper()).idle();
        checker.stop();
        assertTrue(logged("Created") && logged("Unknown log level") && !logged("Anr check failed"));
        // The dump must list the main thread as BLOCKED on the generator's monitor.
        assertTrue(logged(getMainLooper().getThread().getName() + ": BLOCKED"));
    }
}
