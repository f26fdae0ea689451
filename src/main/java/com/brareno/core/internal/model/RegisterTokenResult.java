package com.brareno.core.internal.model;

import java.io.Serializable;

/**
 * Reply to a push token registration: whether the server will send notifications.
 */
public class RegisterTokenResult implements Serializable {
    private boolean c2dmNotificationYn;

    public boolean isC2dmNotificationYn() {
        return c2dmNotificationYn;
    }

    @Override
    public String toString() {
        return "RegisterTokenResult [c2dmNotificationYn=" + c2dmNotificationYn + "]";
    }
}
