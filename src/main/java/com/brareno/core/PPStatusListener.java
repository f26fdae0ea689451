package com.brareno.core;

/**
 * Told when the older core's login ends (logout or an expired access token).
 */
public interface PPStatusListener {
    void onLogout(boolean result);
}
