package com.fendabex.adiscope.core.model.offerwallv2.response

import java.io.Serializable

/** 오퍼월 탭 하나: 서버 요청에 쓰는 name, 화면에 쓰는 title, 정렬 순서. */
class TabInfo(
    val name: String = "",
    val title: String = "",
    val order: Int = 0,
    val isDefaultTab: Boolean = false,
) : Serializable
