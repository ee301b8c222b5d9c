/*
 * Optional minimum, maximum and average readings; null marks an absent value.
 */
package com.torvevia.speedcam.data

data class PidMinMax(
    val min: Float? = null,
    val max: Float? = null,
    val avg: Float? = null
)
