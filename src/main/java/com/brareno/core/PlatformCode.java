package com.brareno.core;

/**
 * Outside platforms a game can log in through; platformCode is the code sent to the server and
 * hashed into the UDID.
 */
public enum PlatformCode {
    KAKAO, T_GAME_CENTER, DAUM, NAVER, BAND;

    public final String platformCode = name();
}
