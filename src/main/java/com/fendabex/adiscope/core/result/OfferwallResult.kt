/*
 * Holds a request's state: loading, a value, or a failure with a nullable cause.
 */
package com.fendabex.adiscope.core.result

/** 오퍼월 요청 결과. */
sealed class OfferwallResult<out T> {
    data class Success<out T>(val data: T) : OfferwallResult<T>() {
        val value: T get() = data
    }

    data class Failure(val error: Throwable?) : OfferwallResult<Nothing>()

    object Loading : OfferwallResult<Nothing>()
}
