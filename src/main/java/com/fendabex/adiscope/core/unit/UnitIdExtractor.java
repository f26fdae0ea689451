/*
 * Reads the unit id from a map under the key getKey returns, giving null when absent.
 */
package com.fendabex.adiscope.core.unit;

import java.util.Map;

public class UnitIdExtractor implements MapKeyExtractor {

    @Override
    public String extractFrom(Map targetMap) {
        return (String) targetMap.get(getKey());
    }

    @Override
    public String getKey() {
        return "unit_id";
    }

}
