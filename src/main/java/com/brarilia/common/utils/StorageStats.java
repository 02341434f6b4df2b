/*
 * Holds four byte counts that are set one by one. addStats sums them across volumes, and toString
 * renders them as readable sizes. The counts are independent longs, and nothing ties taken to
 * total minus free.
 */
package com.brarilia.common.utils;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Sizes of a storage volume in bytes: total, free, available to the app, and taken.
 */
public class StorageStats {
    private long availableSpace;
    private long totalSpace;
    private long freeSpace;
    private long takenSpace;

    public long getAvailableSpace() {
        return availableSpace;
    }

    public void setAvailableSpace(long availableSpace) {
        this.availableSpace = availableSpace;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public long getTakenSpace() {
        return takenSpace;
    }

    public void setTakenSpace(long takenSpace) {
        this.takenSpace = takenSpace;
    }

    /**
     * Adds the other volume's sizes to these.
     */
    public void addStats(StorageStats other) {
        // Summing each field lets one instance total several volumes; e.g. volumes of 32 and 64 GB
        // in total give 96 GB.
        availableSpace += other.availableSpace;
        totalSpace += other.totalSpace;
        freeSpace += other.freeSpace;
        takenSpace += other.takenSpace;
    }

    /**
     * The sizes formatted for the user's locale.
     */
    public String toString(Context context) {
        // Each size passes through Formatter.formatFileSize, which picks the unit and number
        // format for display, so the string is meant to be read, not parsed.
        return "total " + Formatter.formatFileSize(context, totalSpace)
                + ", free " + Formatter.formatFileSize(context, freeSpace)
                + ", available " + Formatter.formatFileSize(context, availableSpace)
                + ", taken " + Formatter.formatFileSize(context, takenSpace);
    }
}
