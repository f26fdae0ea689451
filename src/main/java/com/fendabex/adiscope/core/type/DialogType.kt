package com.fendabex.adiscope.core.type

/** 오퍼월 다이얼로그 종류. */
enum class DialogType {
    ERROR,
}
