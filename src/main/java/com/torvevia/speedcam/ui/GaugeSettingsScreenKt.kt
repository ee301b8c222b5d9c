package com.torvevia.speedcam.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.VehicleProfile
import com.torvevia.speedcam.data.VehicleTelemetry
import com.torvevia.speedcam.network.FirmwareRelayState
import com.torvevia.speedcam.service.TelemetryManager

// Accessors that read and write the delegated settings state used by GaugeSettingsScreen.
internal fun readTelemetry(telDelegate: State<VehicleTelemetry>) = telDelegate.value
internal fun readRelayState(relayStateDelegate: State<FirmwareRelayState>) = relayStateDelegate.value
private fun readEsp32Host(esp32HostDelegate: MutableState<String>) = esp32HostDelegate.value
private fun writeEsp32Host(esp32HostDelegate: MutableState<String>, v: String) { esp32HostDelegate.value = v }
private fun readUsePsiForBoost(usePsiForBoostDelegate: MutableState<Boolean>) = usePsiForBoostDelegate.value
private fun writeUsePsiForBoost(usePsiForBoostDelegate: MutableState<Boolean>, v: Boolean) { usePsiForBoostDelegate.value = v }
private fun writeGarageServerUrl(garageServerUrlDelegate: MutableState<String>, v: String) { garageServerUrlDelegate.value = v }
private fun readGarageServerUrl(garageServerUrlDelegate: MutableState<String>) = garageServerUrlDelegate.value
private fun readGarageSyncEnabled(garageSyncEnabledDelegate: MutableState<Boolean>) = garageSyncEnabledDelegate.value
private fun writeGarageSyncEnabled(garageSyncEnabledDelegate: MutableState<Boolean>, v: Boolean) { garageSyncEnabledDelegate.value = v }
private fun readVehicleProfileId(vehicleProfileIdDelegate: MutableState<String>) = vehicleProfileIdDelegate.value
private fun writeVehicleProfileId(vehicleProfileIdDelegate: MutableState<String>, v: String) { vehicleProfileIdDelegate.value = v }
internal fun readEnabledExtraPids(enabledExtraPidsDelegate: MutableState<Set<String>>) = enabledExtraPidsDelegate.value
internal fun writeEnabledExtraPids(enabledExtraPidsDelegate: MutableState<Set<String>>, v: Set<String>) { enabledExtraPidsDelegate.value = v }
private fun readAutoOtaRelayEnabled(autoOtaRelayEnabledDelegate: MutableState<Boolean>) = autoOtaRelayEnabledDelegate.value
private fun writeAutoOtaRelayEnabled(autoOtaRelayEnabledDelegate: MutableState<Boolean>, v: Boolean) { autoOtaRelayEnabledDelegate.value = v }
private fun readShowSprintTimers(showSprintTimersDelegate: MutableState<Boolean>) = showSprintTimersDelegate.value
private fun writeShowSprintTimers(showSprintTimersDelegate: MutableState<Boolean>, v: Boolean) { showSprintTimersDelegate.value = v }
private fun readShowFuelEconomy(showFuelEconomyDelegate: MutableState<Boolean>) = showFuelEconomyDelegate.value
private fun writeShowFuelEconomy(showFuelEconomyDelegate: MutableState<Boolean>, v: Boolean) { showFuelEconomyDelegate.value = v }
private fun readShowAirRailPids(showAirRailPidsDelegate: MutableState<Boolean>) = showAirRailPidsDelegate.value
private fun writeShowAirRailPids(showAirRailPidsDelegate: MutableState<Boolean>, v: Boolean) { showAirRailPidsDelegate.value = v }
private fun readShowFluidsTemps(showFluidsTempsDelegate: MutableState<Boolean>) = showFluidsTempsDelegate.value
private fun writeShowFluidsTemps(showFluidsTempsDelegate: MutableState<Boolean>, v: Boolean) { showFluidsTempsDelegate.value = v }
private fun readShowChassisElectrical(showChassisElectricalDelegate: MutableState<Boolean>) = showChassisElectricalDelegate.value
private fun writeShowChassisElectrical(showChassisElectricalDelegate: MutableState<Boolean>, v: Boolean) { showChassisElectricalDelegate.value = v }
private fun readStockConfirmArmedAtMs(stockConfirmArmedAtMsDelegate: MutableState<Long>) = stockConfirmArmedAtMsDelegate.value
private fun writeStockConfirmArmedAtMs(stockConfirmArmedAtMsDelegate: MutableState<Long>, v: Long) { stockConfirmArmedAtMsDelegate.value = v }

/**
 * Selects [profile]. A legacy-restricted profile that is not already selected
 * needs a second tap within 6 s; the first tap only arms the confirmation.
 */
private fun onVehicleProfileClicked(
    settings: AppSettings,
    context: Context,
    vehicleProfileIdDelegate: MutableState<String>,
    stockConfirmArmedAtMsDelegate: MutableState<Long>,
    profile: VehicleProfile,
) {
    // The selection is compared against the on-screen state, not against
    // settings.vehicleProfileId. Both are written together below, so they stay in step.
    val current = readVehicleProfileId(vehicleProfileIdDelegate)
    val isCurrent = current == profile.id
    // Re-tapping the restricted profile that is already selected takes this bypass, so it is
    // pushed again without confirmation.
    if (profile.isLegacyRestricted && !isCurrent) {
        val nowMs = System.currentTimeMillis()
        // A zero timestamp means nothing is armed. Otherwise the second tap must land strictly
        // under 6000 ms after arming: armed at 10_000, a tap at 15_999 confirms, and a tap at
        // 16_000 re-arms instead.
        if (readStockConfirmArmedAtMs(stockConfirmArmedAtMsDelegate) > 0L &&
            nowMs - readStockConfirmArmedAtMs(stockConfirmArmedAtMsDelegate) < 6_000L) {
            // Disarm before switching so that a later tap on a different restricted profile starts
            // a fresh two-tap cycle.
            writeStockConfirmArmedAtMs(stockConfirmArmedAtMsDelegate, 0L)
            // The screen state, the persisted setting and the fleet push are updated in the same
            // order in both branches.
            writeVehicleProfileId(vehicleProfileIdDelegate, profile.id)
            settings.vehicleProfileId = profile.id
            TelemetryManager.pushProfileToFleet(context, profile)
            Toast.makeText(
                context,
                "Switched to Legacy Stock 150 HP profile",
                Toast.LENGTH_SHORT,
            ).show()
        } else {
            // The first tap, or a tap after the window has run out, only records the time. The
            // profile, the saved setting and the fleet are left unchanged until a confirming tap.
            writeStockConfirmArmedAtMs(stockConfirmArmedAtMsDelegate, nowMs)
            Toast.makeText(
                context,
                "Tap a 2nd time within 6s to confirm Stock 150 HP ECU (File 17 will trigger false alarms)",
                Toast.LENGTH_LONG,
            ).show()
        }
    } else {
        // Any tap that skips confirmation also cancels a pending one. A restricted profile armed
        // earlier then needs two new taps.
        writeStockConfirmArmedAtMs(stockConfirmArmedAtMsDelegate, 0L)
        writeVehicleProfileId(vehicleProfileIdDelegate, profile.id)
        settings.vehicleProfileId = profile.id
        TelemetryManager.pushProfileToFleet(context, profile)
    }
}
