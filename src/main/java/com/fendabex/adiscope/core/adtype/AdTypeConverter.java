package com.fendabex.adiscope.core.adtype;

import java.util.ArrayList;
import java.util.List;

/**
 * A link's ad-type code is a bit set: bit i stands for the i-th offerwall ad type.
 */
public final class AdTypeConverter {
    private static final String[] TYPES = {"CPI", "CPE", "CPA", "CPS", "CPC"};
    private static final AdTypeConverter INSTANCE = new AdTypeConverter();

    public static AdTypeConverter getInstance() {
        return INSTANCE;
    }

    public List<String> toAdTypeList(int typeCode) {
        List<String> types = new ArrayList<>();
        for (int i = 0; i < TYPES.length; i++) {
            if ((typeCode & (1 << i)) != 0) {
                types.add(TYPES[i]);
            }
        }
        return types;
    }
}
