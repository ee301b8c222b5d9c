/*
 * Delivers a progress message to a callback on the main dispatcher.
 */
package com.torvevia.speedcam.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ServerLinkManager.reportProgress(onProgress: (String) -> Unit, msg: String) {
    withContext(Dispatchers.Main) { onProgress(msg) }
}
