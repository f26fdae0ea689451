package com.brareno;

import com.brareno.base.config.PPConfigAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's SDK settings: the config parts (PPScreenConfig, PPOptionConfig, ...) that
 * PPSdk.initialize and setConfig apply in their order.
 */
public class PPConfig {
    private final List<PPConfigAdapter> configs = new ArrayList<>();

    public PPConfig(PPConfigAdapter... configs) {
        this.configs.addAll(Arrays.asList(configs));
    }

    public void apply() {
        for (PPConfigAdapter config : configs) {
            config.apply();
        }
    }
}
