/*
 * URL schemes; getScheme gives the lowercase name, e.g. "https".
 */
package com.brareno.network.model;

public enum HttpScheme {
    HTTP,
    HTTPS;

    public String getScheme() {
        return name().toLowerCase(java.util.Locale.US);
    }
}
