package com.brareno.badge.model;

/**
 * A badge count waiting on its alarm, and the time (ms since the epoch) the alarm fires.
 */
public class BadgeSaveData {
    private final int count;
    private final long aliveTime;

    public BadgeSaveData(int count, long aliveTime) {
        this.count = count;
        this.aliveTime = aliveTime;
    }

    public int getCount() {
        return count;
    }

    public long getAliveTime() {
        return aliveTime;
    }
}
