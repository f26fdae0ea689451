package com.fendabex.adiscope.model;

/**
 * A unit's state on the server. An error result carries an empty one.
 */
public class UnitStatus {
    private boolean live;
    private boolean active;

    public boolean isLive() {
        return live;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return "UnitStatus{live=" + live + ", active=" + active + "}";
    }
}
