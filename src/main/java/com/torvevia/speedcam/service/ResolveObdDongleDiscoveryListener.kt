/*
 * Watches DNS-SD results and passes each service whose name matches to a resolve listener, which
 * completes the shared continuation. The Ref holders are shared with lookupDongleMdns and the
 * resolve listener, so discovery is stopped only once, whichever path stops it first.
 */
package com.torvevia.speedcam.service

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

/** Discovery listener that resolves services named "obd-dongle". */
internal class ResolveObdDongleDiscoveryListener(
    private val nsd: NsdManager,
    private val cont: CancellableContinuation<String?>,
    private val discoveryStopped: Ref.BooleanRef,
    private val discoveryListener: Ref.ObjectRef<NsdManager.DiscoveryListener>,
) : NsdManager.DiscoveryListener {
    override fun onDiscoveryStarted(regType: String) {
    }

    override fun onServiceFound(serviceInfo: NsdServiceInfo) {
        val name: String = serviceInfo.serviceName
        // The match is a case-insensitive substring test, so "OBD-Dongle-2" also passes.
        if (!name.contains("obd-dongle", ignoreCase = true)) return
        try {
            // A new resolve listener is created for each match, so several matches can each try to
            // resume the same continuation.
            nsd.resolveService(
                serviceInfo,
                ResolveObdDongleResolveListener(cont, discoveryStopped, discoveryListener, nsd),
            )
        } catch (_: Exception) {
        }
    }

    override fun onServiceLost(serviceInfo: NsdServiceInfo) {
    }

    override fun onDiscoveryStopped(serviceType: String) {
    }

    override fun onStartDiscoveryFailed(
        serviceType: String,
        errorCode: Int,
    ) {
        // If discovery fails to start, the lookup ends with null. The isActive check keeps a
        // continuation that has already resumed from being resumed twice.
        stopDiscoverySafe(discoveryStopped, discoveryListener, nsd)
        if (cont.isActive) cont.resume(null)
    }

    override fun onStopDiscoveryFailed(
        serviceType: String,
        errorCode: Int,
    ) {
    }
}
