/*
 * Holds one MapKeyExtractor per network name, filled once in a static block; getExtractor looks
 * one up and returns null for a name with no entry.
 */
package com.fendabex.adiscope.core.unit;

import java.util.HashMap;
import java.util.Map;

public abstract class ExtractorRegistry {

    private final static Map extractors = new HashMap();

    static {
        extractors.put("admob", new UnitIdExtractor());
        extractors.put("chartboost", new ChartboostExtractor());
        // Several networks use DefaultExtractor, each with its own instance.
        extractors.put("max", new DefaultExtractor());
        extractors.put("pangle", new DefaultExtractor());
        extractors.put("vungle", new DefaultExtractor());
        extractors.put("tnkpub", new DefaultExtractor());
    }

    public static MapKeyExtractor getExtractor(String network) {
        return (MapKeyExtractor) extractors.get(network);
    }
}
