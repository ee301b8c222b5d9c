/*
 * Lists the three tabs the CAN lab state can select.
 */
package com.torvevia.speedcam.network

enum class CanLabTab { FOUR_TAP, MUTE_RADAR, SAVED_PIDS }
