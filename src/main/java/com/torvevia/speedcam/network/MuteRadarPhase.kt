/*
 * Defines three phases, OFF, SAMPLING and ARMED, with no behaviour attached.
 */
package com.torvevia.speedcam.network

enum class MuteRadarPhase { OFF, SAMPLING, ARMED }
