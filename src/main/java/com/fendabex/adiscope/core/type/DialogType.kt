package com.fendabex.adiscope.core.type

/** 오퍼월 다이얼로그 종류. */
enum class DialogType {
    ERROR,
    /** No valid advertising id: joins need one. */
    ADID,
    /** The campaign's reward changed: the dialog shows the new reward and joins at it. */
    REFRESH_REWARD,
}
