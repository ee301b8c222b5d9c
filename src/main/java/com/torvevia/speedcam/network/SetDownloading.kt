package com.torvevia.speedcam.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Only runs a stats poll on the IO dispatcher.
 */
suspend fun ServerLinkManager.setDownloading(): Unit = withContext(Dispatchers.IO) {
    pollServerStats()
}
