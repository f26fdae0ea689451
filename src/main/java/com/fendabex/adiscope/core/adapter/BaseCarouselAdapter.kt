package com.fendabex.adiscope.core.adapter

import androidx.recyclerview.widget.RecyclerView

/** 캐러셀 어댑터 공통 타입 (the top carousel's pages). */
abstract class BaseCarouselAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>()
