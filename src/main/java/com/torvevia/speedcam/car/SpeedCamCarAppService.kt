package com.torvevia.speedcam.car

import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/**
 * The car host binds this service; each session opens on the telemetry and radar screen.
 */
class SpeedCamCarAppService : CarAppService() {

    override fun createHostValidator(): HostValidator = HostValidator.ALLOW_ALL_HOSTS_VALIDATOR

    override fun onCreateSession(): Session = SpeedCamCarSession()
}
