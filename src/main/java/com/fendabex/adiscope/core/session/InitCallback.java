/*
 * Callback with one method, onComplete, which takes no arguments.
 */
package com.fendabex.adiscope.core.session;

public interface InitCallback {
    void onComplete();
}
