/*
 * Maps booleans to Y/N flags and back; only Y reads as true.
 */
package com.brareno.network.api.model;

public enum YN {
    Y,
    N;

    public static YN getYN(boolean isYes) {
        return isYes ? YN.Y : YN.N;
    }

    public static boolean getBoolean(YN yn) {
        return yn == YN.Y;
    }
}
