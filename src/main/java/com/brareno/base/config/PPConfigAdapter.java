package com.brareno.base.config;

/**
 * A config part that writes its values into the SDK's settings.
 */
public interface PPConfigAdapter {
    void apply();
}
