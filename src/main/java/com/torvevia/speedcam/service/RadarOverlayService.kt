package com.torvevia.speedcam.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * The radar overlay service. Nothing in the app starts it; ending tracking stops it in case it runs.
 */
class RadarOverlayService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun stop(context: Context) {
            context.stopService(Intent(context, RadarOverlayService::class.java))
        }
    }
}
