package com.torvevia.speedcam.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvevia.speedcam.data.FrontGaugeConfig
import com.torvevia.speedcam.data.GaugeCardHeight
import com.torvevia.speedcam.data.GaugeCardWidth
import com.torvevia.speedcam.data.GaugeDisplayStyle
import com.torvevia.speedcam.data.GaugeTextScale
import com.torvevia.speedcam.ui.theme.alertRed
import com.torvevia.speedcam.ui.theme.safeGreen
import com.torvevia.speedcam.ui.theme.warningAmber

// Dialog that edits one dashboard gauge: its title, its style, width, height and
// text-scale choices, and its buttons that move the gauge earlier or later or remove it.
@Composable
fun GaugeCustomizeDialog(
    item: FrontGaugeConfig,
    title: String,
    canMoveEarlier: Boolean,
    canMoveLater: Boolean,
    onUpdateItem: (FrontGaugeConfig) -> Unit,
    onMoveDelta: (Int) -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit
) {
    // The theme's colour scheme is read once here and shared by every section label below.
    val colorScheme = MaterialTheme.colorScheme
    // The dialog holds no state of its own. Every choice hands the caller a copy of item with one
    // field changed, and the highlight moves only once the caller passes that updated item back
    // in. Tapping outside or pressing Done only calls onDismiss; the gauge is removed only through
    // the Remove gauge button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss) { Text("Done") }
        },
        dismissButton = {
            TextButton(onClick = onRemove, colors = ButtonDefaults.textButtonColors(contentColor = alertRed)) { Text("Remove gauge") }
        },
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets a long title wrap while the close button keeps its fixed 30dp.
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, color = gaugeUnifiedTitleColor, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    Text("Hold & drag directly on the dashboard to reorder", color = colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
                IconButton(onClick = onDismiss, modifier = Modifier.size(30.dp)) {
                    Icon(Icons.Default.Close, "Close", tint = gaugeUnifiedTitleColor)
                }
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Display Style", color = colorScheme.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Buttons follow the declaration order of entries. With weight(1f) on each,
                    // the row is split evenly, so three styles take a third each.
                    GaugeDisplayStyle.entries.forEach { st ->
                        val selected = item.style == st
                        // This when lists every style with no else branch, so a new
                        // GaugeDisplayStyle entry will not compile until it is given an icon here.
                        val icon = when (st) {
                            GaugeDisplayStyle.DIAL -> AppIcons.CircleGauge
                            GaugeDisplayStyle.BAR -> AppIcons.Bar
                            GaugeDisplayStyle.GRAPH -> AppIcons.Graph
                        }
                        // Tapping the option that is already selected still calls onUpdateItem,
                        // with a copy equal to item.
                        Surface(
                            onClick = { onUpdateItem(item.copy(style = st)) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(9.dp),
                            color = if (selected) gaugeUnifiedTitleColor.copy(alpha = 0.2f) else darkGaugeCardBg,
                            border = androidx.compose.foundation.BorderStroke(1.dp, if (selected) gaugeUnifiedTitleColor else Color(0xFF334155))
                        ) {
                            Column(modifier = Modifier.fillMaxWidth().padding(7.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                // The icon reads out the style label for accessibility, and the
                                // text below repeats that label on screen.
                                Icon(painterResource(icon), contentDescription = st.label, tint = if (selected) gaugeUnifiedTitleColor else Color(0xFF9CA3AF), modifier = Modifier.size(22.dp))
                                Text(st.label, color = if (selected) gaugeUnifiedTitleColor else Color(0xFF9CA3AF), fontWeight = FontWeight.Bold, fontSize = 10.sp)
                            }
                        }
                    }
                }

                Text("Box Width", color = colorScheme.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                    GaugeCardWidth.entries.forEach { w ->
                        val selected = item.width == w
                        // This when has no else branch, so a new GaugeCardWidth entry must get a
                        // label here before it will compile.
                        val body = when (w) {
                            GaugeCardWidth.COMPACT -> "Small"
                            GaugeCardWidth.STANDARD -> "Medium"
                            GaugeCardWidth.WIDE -> "Wide"
                            GaugeCardWidth.FULL -> "Full"
                        }
                        Surface(
                            onClick = { onUpdateItem(item.copy(width = w)) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            color = if (selected) gaugeUnifiedTitleColor.copy(alpha = 0.2f) else darkGaugeCardBg,
                            border = androidx.compose.foundation.BorderStroke(1.dp, if (selected) gaugeUnifiedTitleColor else Color(0xFF334155))
                        ) {
                            Text(body, color = if (selected) gaugeUnifiedTitleColor else Color(0xFF9CA3AF), fontWeight = FontWeight.Bold, fontSize = 10.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 7.dp))
                        }
                    }
                }

                Text("Box Height", color = colorScheme.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    GaugeCardHeight.entries.forEach { h ->
                        val selected = item.height == h
                        // This when has no else branch, so a new GaugeCardHeight entry must get a
                        // label here before it will compile.
                        val body = when (h) {
                            GaugeCardHeight.COMPACT -> "Small"
                            GaugeCardHeight.STANDARD -> "Medium"
                            GaugeCardHeight.TALL -> "Large"
                        }
                        // Style and width choices are highlighted with the title colour, height
                        // with safeGreen and text size with warningAmber, so each group keeps its
                        // own accent.
                        Surface(
                            onClick = { onUpdateItem(item.copy(height = h)) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            color = if (selected) safeGreen.copy(alpha = 0.18f) else darkGaugeCardBg,
                            border = androidx.compose.foundation.BorderStroke(1.dp, if (selected) safeGreen else Color(0xFF334155))
                        ) {
                            Text(body, color = if (selected) safeGreen else Color(0xFF9CA3AF), fontWeight = FontWeight.Bold, fontSize = 10.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 7.dp))
                        }
                    }
                }

                Text("Text Size", color = colorScheme.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    GaugeTextScale.entries.forEach { ts ->
                        val selected = item.textScale == ts
                        // This when has no else branch, so a new GaugeTextScale entry must get a
                        // label here before it will compile.
                        val body = when (ts) {
                            GaugeTextScale.SMALL -> "Small"
                            GaugeTextScale.MEDIUM -> "Medium"
                            GaugeTextScale.LARGE -> "Large"
                        }
                        Surface(
                            onClick = { onUpdateItem(item.copy(textScale = ts)) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            color = if (selected) warningAmber.copy(alpha = 0.2f) else darkGaugeCardBg,
                            border = androidx.compose.foundation.BorderStroke(1.dp, if (selected) warningAmber else Color(0xFF334155))
                        ) {
                            Text(body, color = if (selected) warningAmber else Color(0xFF9CA3AF), fontWeight = FontWeight.Bold, fontSize = 10.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 7.dp))
                        }
                    }
                }

                Text("Position", color = colorScheme.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // A delta of -1 moves the gauge one place earlier and +1 one place later. The
                    // enabled flags come from the caller, and a disabled button ignores taps, so
                    // keeping the move within the list is up to the caller.
                    OutlinedButton(onClick = { onMoveDelta(-1) }, enabled = canMoveEarlier, modifier = Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)) {
                        // No content description is given because the Earlier text beside the
                        // arrow already labels the button.
                        Icon(Icons.Default.KeyboardArrowLeft, null)
                        Text("Earlier", fontWeight = FontWeight.Bold, fontSize = 11.sp)
                    }
                    OutlinedButton(onClick = { onMoveDelta(1) }, enabled = canMoveLater, modifier = Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)) {
                        Text("Later", fontWeight = FontWeight.Bold, fontSize = 11.sp)
                        // No content description is given because the Later text beside the arrow
                        // already labels the button.
                        Icon(Icons.Default.KeyboardArrowRight, null)
                    }
                }
            }
        },
        containerColor = colorScheme.surface
    )
}
