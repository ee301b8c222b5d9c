package com.torvevia.speedcam.network

/** One SD log entry. */
data class P4SdLogItem(
    val name: String,
    val path: String,
    val sizeBytes: Long,
    val active: Boolean,
    val mtimeEpoch: Long = 0L,
    val serverLogId: Int = 0,
    val fromServer: Boolean = false,
)
