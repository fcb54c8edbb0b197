/*
 * Logging levels, ordered from least to most important, which is the order the logger filters by.
 */
package com.lanlevel.anrchecker;

public enum LogLevel {
    Debug,
    Production
}
