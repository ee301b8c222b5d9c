/*
 * Callable handler that fetches one P4SdLogItem's CSV text from the active base and writes it to
 * the phone's downloads, driving the shared busy flag and banner while the coroutine runs.
 */
package com.torvevia.speedcam.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torvevia.speedcam.network.P4SdLogItem
import com.torvevia.speedcam.network.ServerLinkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DownloadLogAction(
    private val item: P4SdLogItem,
    private val scope: CoroutineScope,
    private val activeP4Base: MutableState<String?>,
    private val isBusy: MutableState<Boolean>,
    private val statusBanner: MutableState<String>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // With no active base the call returns before touching any state, so nothing is shown.
        val base = activeP4Base.value ?: return
        isBusy.value = true
        statusBanner.value = "Downloading ${item.name}..."

        scope.launch {
            // Saving runs only after a successful download, and each stage's failure gets its own
            // banner prefix.
            ServerLinkManager.downloadP4SdLogCsv(base, item)
                .onSuccess { csvText ->
                    ServerLinkManager.saveCsvToPhoneDownloads(context, item.name, csvText)
                        .onSuccess { path ->
                            statusBanner.value = "Saved -> $path"
                        }
                        .onFailure { error ->
                            statusBanner.value = "Save error: ${error.message}"
                        }
                }
                .onFailure { error ->
                    statusBanner.value = "Download error: ${error.message}"
                }

            // Cleared on every outcome, after the banner is set.
            isBusy.value = false
        }
    }
}
