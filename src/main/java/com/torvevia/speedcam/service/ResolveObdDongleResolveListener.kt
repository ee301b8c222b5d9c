/*
 * On the first successful resolve, stops discovery and completes the mDNS lookup with the host's
 * IP address.
 */
package com.torvevia.speedcam.service

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class ResolveObdDongleResolveListener(
    private val cont: CancellableContinuation<String?>,
    private val discoveryStopped: Ref.BooleanRef,
    private val discoveryListener: Ref.ObjectRef<NsdManager.DiscoveryListener>,
    private val nsd: NsdManager,
) : NsdManager.ResolveListener {
    /**
     * Failures are ignored, so the lookup keeps waiting for another matching service or for
     * cancellation.
     */
    override fun onResolveFailed(
        info: NsdServiceInfo,
        errorCode: Int,
    ) {
    }

    override fun onServiceResolved(resolved: NsdServiceInfo) {
        val host = resolved.host?.hostAddress
        stopDiscoverySafe(discoveryStopped, discoveryListener, nsd)
        // When the address is null or blank, discovery is still stopped but nothing is resumed, so
        // the lookup waits until it is cancelled.
        if (cont.isActive && !host.isNullOrBlank()) cont.resume(host)
    }
}
