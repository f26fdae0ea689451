package com.brareno.unity.callback;

/**
 * Implemented on the Unity side (AndroidJavaProxy): receives a call's JSON or its error message.
 */
public interface PPProxyCallback {
    void success(String json);

    void error(String message);
}
