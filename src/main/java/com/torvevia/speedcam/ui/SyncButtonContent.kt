/*
 * Fills the hotspot sync button's row according to isSyncingHotspots: a spinner and syncing text
 * while a sync runs, or a cloud icon and the idle label otherwise. Both branches use an 18dp
 * leading element and an 8dp gap, so the text starts at the same position when the state flips.
 */
package com.torvevia.speedcam.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.SyncButtonContent(isSyncingHotspots: MutableState<Boolean>) {
    // Reading isSyncingHotspots.value here makes this composable recompose whenever the flag
    // changes.
    if (isSyncingHotspots.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.Black,
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Syncing via Mobile / Server...", color = Color.Black, fontWeight = FontWeight.Bold)
    } else {
        AppIcon(
            AppIcons.CloudUpload, null,
            modifier = Modifier.size(18.dp),
            tint = Color.Black
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("SYNC HOTSPOTS FROM HOME SERVER", color = Color.Black, fontWeight = FontWeight.Bold)
    }
}
