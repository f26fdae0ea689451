package com.brareno.base.config;

import java.util.Map;

/**
 * Builds a config part, also from a map of setting names to values.
 */
public abstract class PPConfigBuilder<T extends PPConfigAdapter> {
    public abstract PPConfigBuilder<T> setConfigMap(Map<String, Object> configMap);

    public abstract T build();
}
