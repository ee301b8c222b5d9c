/*
 * Final tie-break after epoch ordering: names in reverse lexical order.
 */
package com.torvevia.speedcam.network

@JvmField val PUSH_ALL_DIAGNOSTICS_NAME_COMPARATOR =
    PUSH_ALL_DIAGNOSTICS_EPOCH_COMPARATOR.thenByDescending { it.name }
