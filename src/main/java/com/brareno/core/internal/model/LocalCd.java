package com.brareno.core.internal.model;

/**
 * Language codes of the older API (local_cd).
 */
public enum LocalCd {
    KOR, JPN, ZHO, ENG
}
