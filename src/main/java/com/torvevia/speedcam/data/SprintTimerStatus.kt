/*
 * Four timer states; SprintTimerSnapshot starts in WAIT_SLOW by default.
 */
package com.torvevia.speedcam.data

enum class SprintTimerStatus { WAIT_SLOW, READY, RUNNING, DONE }
