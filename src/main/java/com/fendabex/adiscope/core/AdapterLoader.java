package com.fendabex.adiscope.core;

import com.fendabex.adiscope.core.adapter.AdapterClassResolver;

/**
 * Creates the adapter of a network: the class AdapterClassResolver names, loaded through the given
 * class loader, whose version AdapterVersionChecker accepts. Throws when the app ships none.
 */
public final class AdapterLoader {
    private AdapterLoader() {
    }

    public static Object load(ClassLoader classLoader, String network) throws Exception {
        String className = AdapterClassResolver.getAdapterClassName(network);
        if (className.isEmpty()) {
            throw new ClassNotFoundException("no adapter for network " + network);
        }
        Object adapter = Class.forName(className, true, classLoader).getDeclaredConstructor().newInstance();
        String version = (String) adapter.getClass().getMethod("getVersionName").invoke(adapter);
        AdapterVersionChecker.check(network, version);
        return adapter;
    }
}
