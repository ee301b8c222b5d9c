/*
 * Holds one immutable snapshot of the firmware relay: sync and push flags, cached versions and
 * APK, versions and addresses reported by car devices, and the latest status.
 */
package com.torvevia.speedcam.network

/**
 * Defaults start with zero versions, empty addresses and a standby status.
 */
data class FirmwareRelayState(
    val isSyncing: Boolean      = false,
    val isPushing: Boolean      = false,
    val manifestCheckedMs: Long = 0L,
    val cachedDongleVersion: Int = 0,
    val cachedP4Version: Int     = 0,
    val cachedWatchVersion: Int  = 0,
    val cachedApkReady: Boolean  = false,
    val cachedApkInfo: ApkUpdateInfo? = null,
    val carDongleVersion: Int    = 0,
    val carDongleIp: String      = "",
    val carP4Version: Int        = 0,
    val carP4Ip: String          = "",
    val carWatchVersion: Int     = 0,
    val carWatchIp: String       = "",
    val lastStatus: String       = "Relay standby",
    val lastPushResult: String   = "",
    val lastPushEpochMs: Long    = 0L
)
