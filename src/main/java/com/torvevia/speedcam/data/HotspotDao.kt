/*
 * Suspending data-access contract for hotspot entities: read all, filter by tier, count, bulk
 * upsert and clear.
 */
package com.torvevia.speedcam.data

interface HotspotDao {

    suspend fun getAllHotspots(): List<HotspotEntity>

    suspend fun getHotspotsByTier(tier: String): List<HotspotEntity>

    suspend fun getHotspotsCount(): Int

    suspend fun upsertAll(hotspots: List<HotspotEntity>)

    suspend fun clearAll()
}
