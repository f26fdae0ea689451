package com.brareno.badge;

import android.content.Context;

import com.brareno.badge.internal.PPBadgeImpl;

/**
 * The count on the app's launcher icon.
 */
public interface PPBadge {
    class Factory {
        private static final class InstanceHolder {
            static final PPBadge instance = new PPBadgeImpl();
        }

        private Factory() { }

        public static PPBadge getInstance() {
            return InstanceHolder.instance;
        }
    }

    /**
     * Sets the count now (intervalTime 0) or when intervalTime milliseconds have passed.
     */
    void setBadgeCount(Context context, int count, long intervalTime);

    int getBadgeCount();
}
