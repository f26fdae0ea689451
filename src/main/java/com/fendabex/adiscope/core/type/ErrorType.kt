package com.fendabex.adiscope.core.type

/** 오퍼월 에러 다이얼로그의 원인. The dialog's texts are nps_offerwall_dialog_<name>_text1/2. */
enum class ErrorType(val resName: String) {
    SERVER_ERROR("server_error"),
    UNKNOWN_ERROR("unknown_error"),
}
