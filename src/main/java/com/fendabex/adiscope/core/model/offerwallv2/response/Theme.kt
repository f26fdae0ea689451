package com.fendabex.adiscope.core.model.offerwallv2.response

import java.io.Serializable

/** 유닛의 화면 테마: 타이틀, 보상 단위 이미지, 테마 색상 (the THEME extra). */
class Theme(
    val title: String = "",
    val rewardUnitImgUrl: String = "",
    val bgColor: BgColor = BgColor(),
) : Serializable {

    class BgColor(
        val r: Int = 0,
        val g: Int = 0,
        val b: Int = 0,
    ) : Serializable
}
