/*
 * Holds one device's cloud-reported address, version, online flag and optional age in seconds.
 */
package com.torvevia.speedcam.network

/**
 * Data-class equality compares all four fields, including a null ageSeconds.
 */
data class CloudDeviceSnapshot(
    val ip: String,
    val version: Int,
    val online: Boolean,
    val ageSeconds: Int?
)
