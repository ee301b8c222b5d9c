package com.torvevia.speedcam.car

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session

/**
 * One car-host session; its first screen is the telemetry grid.
 */
class SpeedCamCarSession : Session() {

    override fun onCreateScreen(intent: Intent): Screen = TelemetryCarScreen(carContext)
}
