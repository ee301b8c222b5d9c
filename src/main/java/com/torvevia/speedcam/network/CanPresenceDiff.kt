/*
 * Records, for one hex CAN ID, whether it appeared in ON and OFF captures.
 */
package com.torvevia.speedcam.network

data class CanPresenceDiff(
    val idHex: String,
    val presentInOn: Boolean,
    val presentInOff: Boolean,
    val samplePayload: String,
)
