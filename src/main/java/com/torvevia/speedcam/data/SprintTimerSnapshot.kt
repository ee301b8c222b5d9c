/*
 * Immutable timer status plus current, last and best timings, defaulting to WAIT_SLOW and zero.
 */
package com.torvevia.speedcam.data

data class SprintTimerSnapshot(
    val state: SprintTimerStatus = SprintTimerStatus.WAIT_SLOW,
    val currentSec: Float = 0f,
    val lastSec: Float = 0f,
    val bestSec: Float = 0f
)
