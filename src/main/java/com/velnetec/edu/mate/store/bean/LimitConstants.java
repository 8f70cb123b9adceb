/*
 * Shared sentinels and hint codes; real remaining times are positive milliseconds, so -1 and 0
 * mark unlimited and exhausted.
 */
package com.velnetec.edu.mate.store.bean;

public class LimitConstants {
    /** 表示无限制 */
    public static final long TIME_UNLIMITED = -1;
    /** 表示已耗尽 */
    public static final long TIME_EXHAUSTED = 0;
    public static final int CODE_COUNTDOWN_USE = 100;
    public static final int CODE_COUNTDOWN_RANGE = 101;
}
