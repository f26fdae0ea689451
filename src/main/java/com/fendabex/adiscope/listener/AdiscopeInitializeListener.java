/*
 * Reports whether SDK initialization succeeded, as a single flag.
 */
package com.fendabex.adiscope.listener;

public interface AdiscopeInitializeListener {
    void onInitialized(boolean isSuccess);
}
