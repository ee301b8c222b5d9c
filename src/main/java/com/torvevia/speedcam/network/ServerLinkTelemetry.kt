package com.torvevia.speedcam.network

/**
 * Data model representing the linkage state and performance of the server link.
 */
data class ServerLinkTelemetry(
    val isConnected: Boolean = false,
    val serverSsid: String = "Offline",
    val signalDbm: Int = 0,
    val theoreticalTxMbps: Float = 0f,
    val theoreticalRxMbps: Float = 0f,
    val actualThroughputMbps: Float = 0f,
    val actualThroughputMBs: Float = 0f,
    val pingMs: Long = -1L,
    val isTesting: Boolean = false,
    val isDownloading: Boolean = false,
    val activeUrl: String = "",
    val lastUpdateEpochMs: Long = 0L,
    val statusMessage: String = "Server Link Standby"
)
