package com.fendabex.adiscope.core.type

/** 상세 화면의 참여 상태: not joined, joined and waiting for the action, done. */
enum class JoinState {
    BEFORE,
    ONGOING,
    COMPLETED,
}
