/*
 * Wraps a Bundle with put methods that return this, so arguments chain in one expression and
 * getBundle ends the chain.
 */
package com.brareno.base.model;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Chained builder of fragment arguments.
 */
public class PPArguBundle {
    private final Bundle bundle;

    public PPArguBundle() {
        this(null);
    }

    public PPArguBundle(Bundle bundle) {
        // A given bundle is copied, so later puts don't change the caller's bundle.
        this.bundle = bundle == null ? new Bundle() : new Bundle(bundle);
    }

    public PPArguBundle putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public PPArguBundle putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public PPArguBundle putSerializable(String key, Serializable value) {
        bundle.putSerializable(key, value);
        return this;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
