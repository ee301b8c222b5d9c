package com.torvevia.speedcam.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvevia.speedcam.data.VehicleProfile
import com.torvevia.speedcam.ui.theme.safeGreen
import com.torvevia.speedcam.ui.theme.warningAmber

/**
 * Row inside the gauge settings profile selector: radio button, profile name
 * with an optional badge, a spec line and a description line.
 * - Legacy-restricted profiles render muted when not selected
 * - Stage 2+ gets a green badge
 * - An armed stock selection turns amber and shows a confirmation prompt
 */
@Composable
fun GaugeSettingsProfileRow(
    profile: VehicleProfile,
    isSelected: Boolean,
    isStockArmed: Boolean,
    onSelectProfile: (VehicleProfile) -> Unit,
    colorScheme: ColorScheme
) {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every tap is forwarded, including taps on a row that is already selected. This row keeps
        // no state, so any two-tap timing is left to onSelectProfile.
        RadioButton(
            selected = isSelected,
            onClick = { onSelectProfile(profile) }
        )
        Spacer(modifier = Modifier.width(8.dp))

        // The weight fills the width left after the radio button and spacer, so long text wraps
        // instead of overflowing the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The weight lets the name take the space the badge leaves, so the badge sits at
                // the row's end. A long name shrinks rather than pushing the badge off-screen.
                Text(
                    text = profile.displayName,
                    color = when {
                        // Selected profile: primary color
                        isSelected -> colorScheme.primary
                        // Armed stock confirmation highlights the name in amber
                        isStockArmed -> warningAmber
                        // Legacy-restricted profiles render muted when not selected
                        profile.isLegacyRestricted ->
                            colorScheme.onSurface.copy(alpha = 0.6f)
                        else -> colorScheme.onSurface
                    },
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )

                // Badge: green for Stage 2+, amber or neutral for legacy-restricted profiles
                if (profile == VehicleProfile.CIVIC_22_STAGE2_PLUS) {
                    // Matched by exact profile identity, and checked before the legacy branch, so
                    // this profile always gets the green badge even if it were also
                    // legacy-restricted.
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = safeGreen.copy(alpha = 0.2f)
                    ) {
                        Text(
                            text = "Optimized VCM Active",
                            color = safeGreen,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                } else if (profile.isLegacyRestricted) {
                    // This badge turns amber only while stock is armed, so it matches the name and
                    // prompt. Otherwise it stays neutral whether or not the row is selected.
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = if (isStockArmed) warningAmber.copy(alpha = 0.25f) else colorScheme.surfaceVariant
                    ) {
                        Text(
                            text = "Legacy Safe-Monitor",
                            color = if (isStockArmed) warningAmber else colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                }
            }
            // Sub-line: engine + power snapshot — dimmed for unselected legacy-restricted profiles
            Text(
                text = "${profile.engineCode} • Max Boost ${"%.2f".format(profile.maxGaugeBoostBar)} BAR • ${profile.stockTorqueNm.toInt()} Nm",
                color = colorScheme.onSurfaceVariant.copy(
                    alpha = if (profile.isLegacyRestricted && !isSelected) 0.65f else 1f
                ),
                fontSize = 11.sp
            )
            // Description line — replaced by the confirmation prompt while stock is armed
            val descLines = if (isStockArmed)
                "Tap a 2nd time within 6s to confirm Stock 150 HP ECU (File 17 will trigger false alarms)"
            else
                profile.description
            Text(
                text = descLines,
                color = when {
                    // Armed takes priority over every other state, so the prompt stays amber even
                    // on a selected row. The name above works the other way: selection wins over
                    // armed there.
                    isStockArmed -> warningAmber
                    // The lowest alpha, 0.55 against the usual 0.80, applies only to unselected
                    // legacy rows.
                    profile.isLegacyRestricted && !isSelected -> colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
                    else -> colorScheme.onSurfaceVariant.copy(alpha = 0.80f)
                },
                fontSize = 10.sp
            )
        }
    }
}
