/*
 * Orders items by active descending, so greater values sort first.
 */
package com.torvevia.speedcam.network

@JvmField val PUSH_ALL_DIAGNOSTICS_ACTIVE_COMPARATOR =
    Comparator<P4SdLogItem> { a, b -> compareValues(b.active, a.active) }
