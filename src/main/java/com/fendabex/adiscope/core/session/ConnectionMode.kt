package com.fendabex.adiscope.core.session

/**
 * Which server a NRest client of the session is set up for.
 */
enum class ConnectionMode {
    ADISCOPE
}
