/*
 * Holds one immutable snapshot of live vehicle readings, such as engine, boost, oil, fuel,
 * battery, relay and diagnostic counters, and derives unit conversions, warning flags and gauge
 * text from them. Many raw readings have a companion validity flag, and the formatter checks that
 * flag before showing the number. Because it is a data class, changes are made with copy, which
 * builds a new instance. Getters without backing fields are recomputed on every access, so they
 * follow the fields of that instance.
 */
package com.torvevia.speedcam.data

/**
 * The defaults describe a disconnected vehicle: numeric readings are zero, the DTC strings are
 * "NONE", oil temperature is -40 with its valid flag false, and the status message prompts the
 * user to connect.
 */
data class VehicleTelemetry(
    val isConnected: Boolean = false,
    val isSimulating: Boolean = false,
    val rpm: Float = 0f,
    val peakRpm: Float = 0f,
    val speedKmh: Float = 0f,
    val maxSpeedMph: Float = 0f,
    val coolantTempC: Float = 0f,
    val mapKpa: Int = 0,
    val trueMapKpa: Float = 0f,
    val trueMapValid: Boolean = false,
    val mapTargetKpa: Int = 0,
    val mapTargetValid: Boolean = false,
    val baroKpa: Int = 0,
    val boostBar: Float = 0f,
    val boostPsi: Float = 0f,
    val expectedBoostBar: Float = 0f,
    val peakBoostBar: Float = 0f,
    val torqueNm: Float = 0f,
    val peakTorqueNm: Float = 0f,
    val horsepower: Float = 0f,
    val peakHorsepower: Float = 0f,
    val batteryVoltage: Float = 0f,
    val battMinV: Float = 0f,
    val battMaxV: Float = 0f,
    val startStopDefeated: Boolean = false,
    val canStartStopValid: Boolean = false,
    val canStartStopOff: Boolean = false,
    val relayOnline: Boolean = false,
    val relayPulseCount: Int = 0,
    val p4RelayOnline: Boolean = false,
    val p4RelayActivated: Boolean = false,
    val p4RelayActive: Boolean = false,
    val p4RelayPulseCount: Int = 0,
    val p4RelayLastReason: String = "Idle",
    val p4RelayOverride: Boolean = false,
    /** ESP-NOW datagrams sent / acknowledged. */
    val espNowSent: Int = 0,
    val espNowAcked: Int = 0,
    /** Dongle firmware version code. */
    val dongleVersion: Int = 0,
    /** Dongle address; defaults to its mDNS host name. */
    val dongleIp: String = "obd-dongle.local",
    /** Packets logged to the Garage log. */
    val garagePacketsLogged: Int = 0,
    val oilTempC: Int = -40,
    val oilTempValid: Boolean = false,
    val oilLevelMm: Float = 0f,
    val oilLevelValid: Boolean = false,
    val oilPressureKpa: Int = 0,
    val oilPressureValid: Boolean = false,
    val fuelRailBar: Int = 0,
    val frpTargetBar: Int = 0,
    val frpTargetValid: Boolean = false,
    val mafGps: Float = 0f,
    val egtTempC: Int = 0,
    val intakeTempC: Int = 0,
    val engineLoadPct: Int = 0,
    val pedalPct: Int = 0,
    val dpfDiffPressKpa: Int = 0,
    val dpfSootMass: Int = 0,
    val gear: Int = 0,
    val fuelRateLh: Float = 0f,
    val fuelL100km: Float = 0f,
    val fuelUkMpg: Float = 0f,
    val injMm3: Float = 0f,
    val injValid: Boolean = false,
    val fuelTempC: Int = 0,
    val fuelTempValid: Boolean = false,
    val vgtVaneActualPct: Float = 0f,
    val vgtVaneTargetPct: Float = 0f,
    val vgtValid: Boolean = false,
    val brakePressKpa: Int = 0,
    val brakePressValid: Boolean = false,
    val brakeSwitchOn: Boolean = false,
    val ibsBattCurrentA: Float = 0f,
    val ibsBattCurrValid: Boolean = false,
    val ibsBattTempC: Int = 0,
    val ibsSocPct: Int = 255,
    val ibsBattMv: Int = 0,
    val pbVolt: Float = 0f,
    val pbVoltValid: Boolean = false,
    val tripFuelLiters: Float = 0f,
    val tripDistanceMiles: Float = 0f,
    val tripAvgUkMpg: Float = 0f,
    val sprint0to60Mph: SprintTimerSnapshot = SprintTimerSnapshot(),
    val sprint30to60Mph: SprintTimerSnapshot = SprintTimerSnapshot(),
    val sprint0to100Kmh: SprintTimerSnapshot = SprintTimerSnapshot(),
    val sprint30to100Mph: SprintTimerSnapshot = SprintTimerSnapshot(),
    val sprint0to100Mph: SprintTimerSnapshot = SprintTimerSnapshot(),
    val pidMinMax: Map<String, PidMinMax> = emptyMap(),
    val dtcCode: String = "NONE",
    /** Pending DTC code. */
    val pendingDtcCode: String = "NONE",
    /** UDS DTC code; its status byte is in [udsDtcStatus]. */
    val udsDtcCode: String = "NONE",
    val udsDtcStatus: Int = 0,
    /** Diagnostic flag bits. */
    val diagFlags: Int = 0,
    /** Extended-PID fault mask. */
    val extFaultMask: Int = 0,
    val canState: Int = 0,
    val canRxFrames: Long = 0L,
    val canBusOffCount: Long = 0L,
    val profileId: Int = 2,
    val overboostLimit: Float = 0f,
    val profile: VehicleProfile = VehicleProfile.CIVIC_22_STAGE2_PLUS,
    /** Live values of user-defined custom PIDs, by key. */
    val customPids: Map<String, CustomPidLive> = emptyMap(),
    /** Rolling value history per PID key. */
    val pidHistory: Map<String, List<Float>> = emptyMap(),
    /** Source of the battery voltage reading. */
    val battSenseSource: String = "CAN",
    /** Parked battery drain rate (V/hr). */
    val parkedDrainVPerHr: Float = 0f,
    /** Parked-drain alert state bits. */
    val parkedAlertState: Int = 0,
    val statusMessage: String = "OBD Disconnected • Tap Connect to read live vehicle CAN"
) {
    // Converts km/h to mph by multiplying by miles per kilometre; for example, 100 km/h gives
    // about 62.14 mph.
    val speedMph: Float
        get() = speedKmh * 0.621371f

    // Divides litres per hour by 60, so 6 L/h gives 0.1 L/min.
    val fuelRateLpm: Float
        get() = fuelRateLh / 60f

    /** Trip fuel in UK gallons (from trip litres). */
    val tripFuelGalUk: Float
        get() = tripFuelLiters / 4.54609f

    /** True MAP when valid and above 10 kPa, otherwise the standard MAP reading. */
    val activeMapKpa: Float
        get() = when {
            // The 10 kPa floor rejects a near-zero true MAP even when it is flagged valid. For
            // example, trueMapKpa 5 with mapKpa 100 yields 100.0.
            trueMapValid && trueMapKpa > 10f -> trueMapKpa
            else -> mapKpa.toFloat()
        }

    /** Warning limit: the live override when above 0.5 bar, otherwise the profile default. */
    val effectiveOverboostLimitBar: Float
        get() = if (overboostLimit > 0.5f) overboostLimit else profile.overboostWarningBar

    // The comparison is inclusive and in bar. An override of 0.4 is not above 0.5, so it is
    // ignored and the profile limit applies. Boost exactly equal to the limit counts as a warning.
    val isOverboostWarning: Boolean
        get() = boostBar >= effectiveOverboostLimitBar

    /** Coolant at or above 102 °C. */
    val isCoolantWarning: Boolean
        get() = coolantTempC >= 102f

    /** Battery between 1 V and 11.8 V inclusive. */
    val isBatteryLowWarning: Boolean
        get() = batteryVoltage in 1f..11.8f

    // A missing key returns a fresh default PidMinMax instead of null. That default is not stored
    // back into the map.
    fun minMaxFor(key: String): PidMinMax = pidMinMax[key] ?: PidMinMax()

    /** Rolling history for a key; empty if none. */
    fun historyFor(key: String): List<Float> = pidHistory[key] ?: emptyList()

    // The when is used as an expression over the enum, so it must cover every ExtraPidGauge
    // constant, and a new constant won't compile until it gets a branch here. Oil temperature and
    // oil level use "N/A" as their placeholder, while the other validity-gated gauges use "--".
    // Fuel rail, EGT, IAT, MAF, load, pedal, DPF and fuel rate print their raw value even when it
    // is zero.
    fun formatExtraPidValue(gauge: ExtraPidGauge): String = when (gauge) {
        ExtraPidGauge.OIL_TEMP -> {
            // Readings of -35 or below show N/A even when valid, which includes the default of
            // -40.
            if (oilTempValid && oilTempC > -35) "${oilTempC}°C" else "N/A"
        }
        // String.format uses the default locale, so the decimal separator can be a comma on some
        // devices.
        ExtraPidGauge.OIL_LEVEL -> if (oilLevelValid) "%.1f mm".format(oilLevelMm) else "N/A"
        ExtraPidGauge.OIL_PRESSURE -> {
            // A pressure of zero is treated as no reading, even when the flag says valid.
            if (oilPressureValid && oilPressureKpa > 0) "$oilPressureKpa kPa" else "--"
        }
        ExtraPidGauge.FUEL_RAIL -> "$fuelRailBar bar"
        ExtraPidGauge.EGT -> "${egtTempC}°C"
        ExtraPidGauge.IAT -> "${intakeTempC}°C"
        ExtraPidGauge.MAF -> "%.1f g/s".format(mafGps)
        ExtraPidGauge.TRUE_MAP -> "%.0f kPa".format(activeMapKpa)
        ExtraPidGauge.VGT_ACT -> if (vgtValid) "%.1f%%".format(vgtVaneActualPct) else "--"
        ExtraPidGauge.VGT_TGT -> if (vgtValid) "%.1f%%".format(vgtVaneTargetPct) else "--"
        ExtraPidGauge.ENGINE_LOAD -> "${engineLoadPct}%"
        ExtraPidGauge.PEDAL_POS -> "${pedalPct}%"
        ExtraPidGauge.DPF_DP -> "$dpfDiffPressKpa kPa"
        // Gear 0 or any negative value is shown as neutral.
        ExtraPidGauge.GEAR -> if (gear > 0) "G$gear" else "N"
        ExtraPidGauge.FUEL_RATE -> "%.1f L/h".format(fuelRateLh)
        // Economy of 0.5 mpg or less, such as 0 while idling, shows as "--".
        ExtraPidGauge.UK_MPG -> if (fuelUkMpg > 0.5f) "%.1f mpg".format(fuelUkMpg) else "--"
        ExtraPidGauge.INJ_QTY -> if (injValid) "%.1f mm3".format(injMm3) else "--"
        ExtraPidGauge.FUEL_TEMP -> if (fuelTempValid) "${fuelTempC}°C" else "--"
        ExtraPidGauge.BRAKE_PRESS ->
            if (brakePressValid) "$brakePressKpa kPa" else "--"
        // The plus flag forces a sign, so current appears as "+2.5 A" or "-1.3 A".
        ExtraPidGauge.IBS_CURR ->
            if (ibsBattCurrValid) "%+.1f A".format(ibsBattCurrentA) else "--"
        // Branch order matters here. Disconnection wins first. A valid CAN reading is preferred
        // over the defeat flag. "OFF*" marks start-stop as off based only on startStopDefeated,
        // without a valid CAN reading.
        ExtraPidGauge.START_STOP -> when {
            !isConnected -> "--"
            canStartStopValid -> if (canStartStopOff) "OFF" else "ON"
            startStopDefeated -> "OFF*"
            else -> "ON"
        }
        // A blank code and "NONE" both display as "CLEAR".
        ExtraPidGauge.DTC_CODE ->
            if (dtcCode.isNotBlank() && dtcCode != "NONE") dtcCode else "CLEAR"
    }
}
