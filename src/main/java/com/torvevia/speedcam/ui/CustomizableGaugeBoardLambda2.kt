package com.torvevia.speedcam.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.torvevia.speedcam.data.VehicleTelemetry

/* Recomposition callback that forwards the captured arguments together with the supplied composer. */
class CustomizableGaugeBoardLambda2(
    val gauges: List<*>,
    val telemetry: VehicleTelemetry,
    val enabled: Boolean,
    val editing: Boolean,
    val showLabels: Boolean,
    val compact: Boolean,
    val scale: Float,
    val onToggle: Function1<*, *>,
    val onSelect: Function1<*, *>,
    val onDismiss: Function0<*>,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : (Composer?, Int) -> Unit {
    /**
     * Receives the composer and flags of the current pass. Every other argument is the value
     * captured when this callback was built, so later argument changes are not seen here.
     */
    override fun invoke(
        composer: Composer?,
        changedFlags: Int,
    ) {
        // Order must match CustomizableGaugeBoard's parameters, with the three captured flag words
        // before composer and changedFlags.
        return CustomizableGaugeBoard(
            gauges,
            telemetry,
            enabled,
            editing,
            showLabels,
            compact,
            scale,
            onToggle,
            onSelect,
            onDismiss,
            modifier,
            changed,
            changed1,
            changed2,
            composer,
            changedFlags,
        )
    }
}
