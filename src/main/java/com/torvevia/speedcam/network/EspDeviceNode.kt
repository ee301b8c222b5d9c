package com.torvevia.speedcam.network

/**
 * File-private; data-class equality compares deviceKey, ip and version together.
 */
private data class EspDeviceNode(val deviceKey: String, val ip: String, val version: Int)
