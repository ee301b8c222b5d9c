/*
 * Finds a reachable dongle host by trying sources from cheapest to costliest: the fleet snapshot's
 * "dongle_s3" IP, an mDNS lookup, the caller's candidate hosts, then a sweep of each local subnet
 * prefix. Every source must pass TelemetryManager.probeHostForDongle. The first host that passes
 * is returned, or null if none does.
 */
package com.torvevia.speedcam.service

import android.content.Context
import android.util.Log

import com.torvevia.speedcam.network.ServerLinkManager

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal class DongleHostDiscovery(
    private val context: Context,
    private val candidateList: List<String>
) {
    suspend fun discover(): String? = coroutineScope {
        val activeSubnets = TelemetryManager.getLocalSubnetPrefixes()
        // With no local subnet, nothing is tried at all, not even the cloud or mDNS routes.
        if (activeSubnets.isEmpty()) {
            return@coroutineScope null
        }

        // A failed fleet fetch falls through to mDNS instead of aborting discovery.
        val cloudSnapshot = try {
            ServerLinkManager.fetchFleetDeviceSnapshotFromServer()["dongle_s3"]
        } catch (e: Exception) {
            null
        }
        val cloudIp = cloudSnapshot?.ip?.trim()
        if (!cloudIp.isNullOrBlank() && TelemetryManager.probeHostForDongle(cloudIp)) {
            Log.i("TelemetryManager", "ESP32 Dongle resolved via Server Fleet snapshot: $cloudIp")
            return@coroutineScope cloudIp
        }

        val mdnsIp = TelemetryManager.resolveObdDongleMdns(context)
        if (!mdnsIp.isNullOrBlank() && TelemetryManager.probeHostForDongle(mdnsIp)) {
            Log.i("TelemetryManager", "ESP32 Dongle resolved via NsdManager mDNS: $mdnsIp")
            return@coroutineScope mdnsIp
        }

        candidateList.forEach { host ->
            if (TelemetryManager.probeHostForDongle(host)) {
                Log.i("TelemetryManager", "ESP32 Dongle found at candidate host: $host")
                return@coroutineScope host
            }
        }

        for (prefix in activeSubnets) {
            // Likely dongle addresses first, then the rest of the subnet
            val scanHosts = mutableListOf<String>()
            scanHosts.add("${prefix}188")
            for (i in 170..220) scanHosts.add("$prefix$i")
            for (i in 2..50) scanHosts.add("$prefix$i")
            for (i in 100..150) scanHosts.add("$prefix$i")
            for (i in 1..254) scanHosts.add("$prefix$i")

            // distinct keeps the first occurrence, so the priority order survives. Candidate hosts
            // were already probed, so they are dropped here.
            val distinctHosts = scanHosts.distinct().filter { it !in candidateList }
            // Hosts are probed 32 at a time in parallel. awaitAll waits for the whole chunk, and
            // the result is the first hit in list order, so a later chunk runs only when the
            // current one finds nothing.
            distinctHosts.chunked(32).forEach { chunk ->
                val deferredResults = chunk.map { host ->
                    async {
                        DongleHostProbe(host).probe()
                    }
                }
                val discovered = deferredResults.awaitAll().firstOrNull { it != null }
                if (discovered != null) {
                    Log.i("TelemetryManager", "ESP32 Dongle discovered dynamically on subnet at: $discovered")
                    return@coroutineScope discovered
                }
            }
        }
        null
    }
}
