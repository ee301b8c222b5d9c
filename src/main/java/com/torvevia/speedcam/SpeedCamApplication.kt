/*
 * Sets up this app's notification channels when the process starts, then starts server-link and
 * diagnostic-alert monitoring with the application context. The channels are created first, so
 * they already exist by the time either monitor starts.
 */
package com.torvevia.speedcam

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.torvevia.speedcam.network.ServerLinkManager
import com.torvevia.speedcam.service.DiagnosticAlertManager

open class SpeedCamApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Channel creation runs before the monitors start, so a notification either monitor posts
        // has a registered channel to use.
        createNotificationChannels()
        // Start server link monitoring with the application context
        ServerLinkManager.startMonitoring(this)
        // Start diagnostic alert monitoring
        DiagnosticAlertManager.startMonitoring(this)
    }

    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java)

        // Remove the legacy alert channel
        manager.deleteNotificationChannel(LEGACY_CHANNEL_ALERT_ID)

        // Tracking channel: low importance
        val trackingChannel = NotificationChannel(
            CHANNEL_TRACKING_ID,
            getString(R.string.tracking_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.tracking_channel_desc)
            setShowBadge(false)
        }

        // Alert channel: high importance, heads-up enabled via IMPORTANCE_HIGH
        val alertChannel = NotificationChannel(
            CHANNEL_ALERT_ID,
            getString(R.string.alert_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.alert_channel_desc)
            // Sound and vibration are fixed once a channel id exists on the device, so changing
            // them requires a new id such as the versioned CHANNEL_ALERT_ID.
            setSound(null, null)    // Silent
            enableVibration(false)  // No vibration
            setShowBadge(true)
        }

        // Diagnostic channel: high importance, vibrates
        val diagChannel = NotificationChannel(
            CHANNEL_DIAG_ALERT_ID,
            "Vehicle Diagnostic Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Critical fuel, boost, limp mode, and sensor voltage alerts from the P4 Hub & Garage Server"
            enableVibration(true)
            setShowBadge(true)
        }

        // This runs on every start; creating an existing id updates only its name and description
        // and keeps the user's importance and sound choices.
        manager.createNotificationChannel(trackingChannel)
        manager.createNotificationChannel(alertChannel)
        manager.createNotificationChannel(diagChannel)
    }

    companion object {
        /**
         * Changing one of these ids creates a separate channel, and the old one stays on the
         * device until it is deleted, as the legacy id is.
         */
        const val CHANNEL_TRACKING_ID = "speed_camera_tracking_channel"
        const val CHANNEL_ALERT_ID = "speed_camera_alert_channel_v2"
        // Legacy id — deleted on app start
        private const val LEGACY_CHANNEL_ALERT_ID = "speed_camera_alert_channel"
        // P4 diagnostic alerts channel
        const val CHANNEL_DIAG_ALERT_ID = "vehicle_diag_alert_channel"
    }
}
