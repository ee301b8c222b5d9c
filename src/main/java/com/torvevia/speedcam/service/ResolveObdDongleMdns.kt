/*
 * Finds the IP address of a service whose name contains "obd-dongle" by discovering _http._tcp
 * services. It suspends until a resolve succeeds, discovery fails to start, or the caller cancels.
 * The listener is stored in a Ref before discovery starts, so the cancel handler and the resolve
 * listener stop that same discovery.
 */
package com.torvevia.speedcam.service

import android.content.Context
import android.net.nsd.NsdManager
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun lookupDongleMdns(context: Context): String? =
    suspendCancellableCoroutine { cont ->
        val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
        // Without an NsdManager the lookup returns null at once.
        if (nsd == null) {
            if (cont.isActive) cont.resume(null)
            return@suspendCancellableCoroutine
        }
        val discoveryStopped = Ref.BooleanRef()
        val discoveryListener = Ref.ObjectRef<NsdManager.DiscoveryListener>()
        discoveryListener.element =
            ResolveObdDongleDiscoveryListener(nsd, cont, discoveryStopped, discoveryListener)
        // Registered before discoverServices, so a cancellation at any later point still stops
        // discovery.
        cont.invokeOnCancellation(StopDiscoveryOnCancel(discoveryStopped, discoveryListener, nsd))
        try {
            nsd.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener.element)
        } catch (e: Exception) {
            if (cont.isActive) cont.resume(null)
        }
    }

/** Stops the running discovery at most once, ignoring any error. */
internal fun stopDiscoverySafe(
    discoveryStopped: Ref.BooleanRef,
    discoveryListener: Ref.ObjectRef<NsdManager.DiscoveryListener>,
    nsd: NsdManager,
) {
    // The flag turns calls after the first into no-ops, whether they come from cancellation, a
    // resolve or a failed start.
    if (discoveryStopped.element) return
    discoveryStopped.element = true
    try {
        discoveryListener.element?.let { nsd.stopServiceDiscovery(it) }
    } catch (e: Exception) {
    }
}
