/*
 * The cancellation handler for the mDNS lookup, which calls stopDiscoverySafe whatever the
 * cancellation cause is.
 */
package com.torvevia.speedcam.service

import android.net.nsd.NsdManager
import kotlin.jvm.internal.Ref

internal class StopDiscoveryOnCancel(
    private val discoveryStopped: Ref.BooleanRef,
    private val discoveryListener: Ref.ObjectRef<NsdManager.DiscoveryListener>,
    private val nsd: NsdManager,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        stopDiscoverySafe(discoveryStopped, discoveryListener, nsd)
    }
}
