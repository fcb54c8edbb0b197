/*
 * Loop states; StopCalled means a stop is pending until the next round begins.
 */
package com.lanlevel.anrchecker;

public enum TestLoopState {
    Stopped,
    Running,
    StopCalled
}
