package com.torvevia.speedcam.network

// ── File list: newest first ───────────────────────────────────────────────

fun List<P4SdLogItem>.sortedNewestFirst(): List<P4SdLogItem> =
    sortedWith(
        compareByDescending<P4SdLogItem> { it.mtimeEpoch > 1_700_000_000L }  // dated first
            .thenByDescending { it.mtimeEpoch }   // among dated: most recent first
            .thenByDescending { it.name }          // then by name, descending
    )
