package com.torvevia.speedcam.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pushAllP4SdLogsToServer(
    p4BaseUrl: String,
    logs: List<P4SdLogItem>,
    vehicleName: String,
    onProgress: (Int, Int, String) -> Unit
): Result<String> {
    // Cloud targets only queue a fleet command; the logs list is ignored, so this succeeds even
    // when it is empty.
    if (p4BaseUrl.startsWith("cloud:")) {
        ServerLinkManager.sendFleetCommand("p4_hub", "sd_push", "", ServerLinkManager.appContext)
        return Result.success("Queued remote P4 SD push over Mobile Data \u2014 P4 will upload latest logs on next heartbeat.")
    }
    if (logs.isEmpty()) return Result.failure(Exception("No SD logs to push"))

    var okCount = 0
    var failed = 0
    // Uploads run one at a time, and a failure does not stop the remaining logs.
    logs.forEachIndexed { idx, item ->
        withContext(Dispatchers.Main) {
            onProgress(idx + 1, logs.size, "Relaying ${item.name} (${idx + 1}/${logs.size})...")
        }
        val r = ServerLinkManager.pushP4SdLogToServer(p4BaseUrl, item, vehicleName)
        if (r.isSuccess) okCount++ else failed++
    }
    // Partial success still returns success; failure only when no upload succeeded.
    return if (okCount > 0 && failed == 0)
        Result.success("Pushed all $okCount SD log(s) to Garage Server!")
    else if (okCount > 0)
        Result.success("Pushed $okCount log(s), $failed failed")
    else
        Result.failure(Exception("All $failed SD log uploads failed"))
}
