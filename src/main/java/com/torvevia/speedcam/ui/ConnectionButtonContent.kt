/*
 * Renders a button's icon and label in a row, switching both between a connect form and a
 * disconnect form based on the connection flag in the telemetry state.
 */
package com.torvevia.speedcam.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvevia.speedcam.data.VehicleTelemetry

@Composable
internal fun RowScope.ConnectionButtonContent(tel: State<VehicleTelemetry>) {
    // Reading tel.value here and in the label makes this content recompose whenever the telemetry
    // state changes, so the Close icon shows while connected and the Wifi icon otherwise.
    AppIcon(if (tel.value.isConnected) AppIcons.Close else AppIcons.Wifi, null, Modifier.size(18.dp), Color.White)
    Spacer(Modifier.width(6.dp))
    // The label follows the same isConnected check as the icon, so the two always agree.
    Text(text = if (tel.value.isConnected) "DISCONNECT ESP32-S3 OBD" else "CONNECT LIVE ESP32-S3 OBD", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}
