/*
 * Holds fixed battery-statistics values as public static constants: stat-period indices, wake-lock
 * types, per-feature codes and byte-size multipliers, which callers read without creating an
 * instance.
 */
package com.tormemex.batterydoctorplus.activities;

public class ConstantsBatteryStats {
    private static final int BATTERY_STATS_CHECKIN_VERSION = 5;

    private static final boolean LOCAL_LOGV = false;
    private static final String[] STAT_NAMES = new String[] { "t", "l", "c", "u" };
    /** Number of screen brightness bins tracked. */
    public static final int NUM_SCREEN_BRIGHTNESS_BINS = 5;
    /** Number of different signal strength bins tracked. */
    public static final int NUM_SIGNAL_STRENGTH_BINS = 5;
    
    /**
     * The four STATS_ values are the distinct indices 0 through 3 for the total, last, current and
     * unplugged periods.
     */
    public static final int STATS_CURRENT = 2;
    public static final int STATS_LAST = 1;
    public static final int STATS_TOTAL = 0;
    public static final int STATS_UNPLUGGED = 3;
    public static final int SENSOR = 3;
    public static final int WAKE_TYPE_FULL = 1;
    public static final int WAKE_TYPE_PARTIAL = 0;
    public static final int WAKE_TYPE_WINDOW = 2;
    public static final int AUDIO_TURNED_ON = 0x07;
    public static final int FULL_WIFI_LOCK = 0x05;
    public static final int SCAN_WIFI_LOCK = 0x06;
    public static final int VIDEO_TURNED_ON = 0x08;
    public static final int WIFI_MULTICAST_ENABLED = 0x07;
    public static final int WIFI_TURNED_ON = 0x04;
    /**
     * 1024*1024*1024 is computed in int arithmetic as 1073741824, which still fits under the int
     * maximum of 2147483647 before widening to long; one more factor of 1024 would overflow unless
     * an operand were long.
     */
    public static final long BYTES_PER_GB = 1024*1024*1024;
    public static final long BYTES_PER_KB = 1024;
    public static final long BYTES_PER_MB = 1024*1024;
    
}
