/*
 * Breaks ties in the mtime ordering by putting larger mtimeEpoch first.
 */
package com.torvevia.speedcam.network

@JvmField val PUSH_ALL_DIAGNOSTICS_EPOCH_COMPARATOR =
    PUSH_ALL_DIAGNOSTICS_MTIME_COMPARATOR.thenByDescending { it.mtimeEpoch }
