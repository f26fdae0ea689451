/*
 * The kinds of flow event a NeoEventResult can carry.
 */
package com.brareno.eventLogger.model;

public enum EventName {
    LOGIN,
    PURCHASE,
    CERT,
    UNREGISTER,
    REGISTER,
    CUSTOM
}
