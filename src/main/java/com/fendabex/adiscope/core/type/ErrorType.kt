package com.fendabex.adiscope.core.type

/** 오퍼월 에러 다이얼로그의 원인. The dialog's texts are nps_offerwall_dialog_<name>_text1/2. */
enum class ErrorType(val resName: String) {
    SERVER_ERROR("server_error"),
    UNKNOWN_ERROR("unknown_error"),
    NO_JOIN_HISTORY("no_join_history"),
    CLOSED_CAMPAIGN("closed_campaign"),
    ALREADY_JOIN("already_join"),
    NOT_ELIGIBLE_PARTICIPATION("not_eligible_participation"),
}
