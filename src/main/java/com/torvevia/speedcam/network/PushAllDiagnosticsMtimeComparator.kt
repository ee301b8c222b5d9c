package com.torvevia.speedcam.network

// Logs whose mtime lies past the 1_700_000_000 epoch cutoff sort before the rest.
@JvmField val PUSH_ALL_DIAGNOSTICS_MTIME_COMPARATOR =
    PUSH_ALL_DIAGNOSTICS_ACTIVE_COMPARATOR.thenByDescending { it.mtimeEpoch > 1_700_000_000L }
