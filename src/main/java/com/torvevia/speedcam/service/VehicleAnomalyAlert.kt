/*
 * Holds one vehicle anomaly alert as plain values, with its identifier, text fields and an
 * acknowledgement flag.
 */
package com.torvevia.speedcam.service

data class VehicleAnomalyAlert(
    val id: Long,
    val source: String,
    val severity: String,
    val category: String,
    val code: String,
    val title: String,
    val detail: String,
    val metric: String,
    val timestamp: String,
    val freezeFrameSummary: String,
    val acknowledged: Boolean
)
