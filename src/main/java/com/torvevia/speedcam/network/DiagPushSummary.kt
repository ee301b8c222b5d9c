package com.torvevia.speedcam.network

/** Human-readable summary of what a diagnostics push included. */
data class DiagPushSummary(
    val timestampLabel: String,
    val serverBase: String,
    val liveTelemetryPushed: Boolean,
    val dongleConsoleCaptured: Boolean,
    val p4Reachable: Boolean,
    val p4ServerSyncOk: Boolean,
    val alertsSyncedCount: Int,
    val sdLogsUploaded: Int,
    val sdLogsSkippedUpToDate: Int,
    val sdLogsFailed: Int,
    val bundleFilename: String?,
    val uploadedLogNames: List<String>,
    val notes: List<String>
)
