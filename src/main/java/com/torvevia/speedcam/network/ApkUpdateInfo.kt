package com.torvevia.speedcam.network

/**
 * Result of comparing the running build against the latest published release.
 */
data class ApkUpdateInfo(
    val currentVersion: String,
    val currentCode: Long,
    val latestVersion: String,
    val latestCode: Long,
    val apkUrl: String,
    val notes: String,
    val hasUpdate: Boolean,
    /**
     * SHA-256 hex of the APK asset.
     * Empty when absent.
     */
    val sha256: String = ""
)
