package com.torvevia.speedcam.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvevia.speedcam.data.GaugeDefinition
import com.torvevia.speedcam.data.GaugeRenderSpec
import com.torvevia.speedcam.ui.theme.SafeGreen

/**
 * One row of the Add Gauges dialog: title and short description on the left,
 * the live value and an added/add icon on the right.
 */
@Composable
internal fun AddGaugeRowContent(
    def: GaugeDefinition,
    isAdded: Boolean,
    colorScheme: ColorScheme,
    liveSpec: GaugeRenderSpec
) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all width left over after the value and icon, so a long
        // title never squeezes them. The end padding keeps a gap before the value.
        Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
            // Green when already added, matching the check icon below.
            Text(
                def.title,
                color = if (isAdded) SafeGreen else Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // Limited to one ellipsized line so a long description cannot make this row taller
            // than the others.
            Text(
                def.shortDesc,
                color = colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Keep the bare "--" placeholder without a trailing unit
            val valueText = if (liveSpec.valueText == "--") "--"
            else (liveSpec.valueText + " " + liveSpec.unitText).trim()
            // A monospace font keeps every digit the same width, so the live value does not shift
            // sideways as it updates.
            Text(
                valueText,
                color = liveSpec.arcColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            AppIcon(
                if (isAdded) AppIcons.Check else AppIcons.Plus,
                null,
                Modifier.size(18.dp),
                if (isAdded) SafeGreen else GaugeUnifiedTitleColor
            )
        }
    }
}
