package com.fendabex.adiscope.core.uimodel

/** 오퍼월 리스트 어댑터의 로딩 상태. Appending: a paging row is shown and a page is awaited. */
enum class LoadState {
    Idle,
    Appending,
    Cleared,
    Loaded,
}
