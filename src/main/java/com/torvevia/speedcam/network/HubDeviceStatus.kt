/*
 * Reports one hub device's address, online flag, version and status note.
 */
package com.torvevia.speedcam.network

data class HubDeviceStatus(
    val baseUrl: String? = null,
    val online: Boolean = false,
    val version: Int = 0,
    val detail: String = ""
)
