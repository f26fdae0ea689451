package com.fendabex.adiscope.core.device

import java.io.IOException

/**
 * Tells a failure of the connection (no answer from the server) from other failures.
 */
class NetworkErrorUtil {
    companion object {
        fun isNetworkError(t: Throwable?): Boolean = t is IOException
    }
}
