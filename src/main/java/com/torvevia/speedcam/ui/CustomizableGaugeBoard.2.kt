package com.torvevia.speedcam.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.torvevia.speedcam.data.FrontGaugeCatalog
import com.torvevia.speedcam.data.FrontGaugeConfig
import com.torvevia.speedcam.data.GaugeCardHeight
import com.torvevia.speedcam.data.GaugeCardWidth
import com.torvevia.speedcam.data.VehicleTelemetry
import com.torvevia.speedcam.ui.theme.SafeGreen

// Dialog that lets the user pick gauges by category and add or remove them.
@Composable
fun AddGaugesDialog(
    title: String,
    currentItems: List<FrontGaugeConfig>,
    tel: VehicleTelemetry,
    usePsi: Boolean,
    useKmh: Boolean = false,
    defaultAddHeight: GaugeCardHeight = GaugeCardHeight.STANDARD,
    onUpdateItems: (List<FrontGaugeConfig>) -> Unit,
    onResetDefaults: () -> Unit,
    onDismiss: () -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    // Used as the remember key below. List equality compares contents in order, so the catalog is
    // rebuilt only when the keys or their order change.
    val customPidKeys = tel.customPids.keys.toList()
    // Rebuilt only when the set of custom PID keys changes
    val definitions = remember(customPidKeys) { FrontGaugeCatalog.availableDefinitions(tel) }
    // "All" always comes first. The other categories follow in the order they first appear in the
    // definitions.
    val categories = remember(definitions) { listOf("All") + definitions.map { it.category }.distinct() }
    // This is not keyed to categories. If the chosen category stops appearing, the list below
    // stays empty until another chip is tapped.
    var selectedCategory by remember { mutableStateOf("All") }

    // Selected IDs as a set for constant-time membership checks
    val selectedIds = remember(currentItems) { currentItems.map { it.id }.toHashSet() }
    val dialogColor = scheme.surface

    // Each tap is already applied through onUpdateItems, so Done and dismissing both just call
    // onDismiss. Nothing is held back to commit or cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onDismiss) { Text("Done") } },
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        title,
                        color = getGaugeUnifiedTitleColor(),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black
                    )
                    // This counts every entry in currentItems, including any whose id is not in
                    // the current definitions.
                    Text(
                        "${currentItems.size} active • tap to add/remove",
                        color = scheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }
                // Reset leaves the dialog open. The caller's new list shows up only once it is
                // passed back as currentItems.
                TextButton(onClick = onResetDefaults) { Text("Reset") }
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The first four chips go in the top row. Any remaining chips share a single
                    // second row with no further wrapping.
                    categories.take(4).forEach { category ->
                        val active = selectedCategory == category
                        Surface(
                            onClick = { selectedCategory = category },
                            shape = RoundedCornerShape(6.dp),
                            color = if (active) getGaugeUnifiedTitleColor().copy(alpha = 0.2f) else getDarkGaugeCardBg(),
                            border = BorderStroke(
                                1.dp,
                                if (active) getGaugeUnifiedTitleColor() else Color(0xFF334155)
                            )
                        ) {
                            Text(
                                text = category,
                                color = if (active) getGaugeUnifiedTitleColor() else MaterialTheme.colorScheme.onSurface,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                                maxLines = 1
                            )
                        }
                    }
                }
                // The second row is only composed when there are more than four categories,
                // counting "All".
                if (categories.size > 4) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        categories.drop(4).forEach { category ->
                            val active = selectedCategory == category
                            Surface(
                                onClick = { selectedCategory = category },
                                shape = RoundedCornerShape(6.dp),
                                color = if (active) getGaugeUnifiedTitleColor().copy(alpha = 0.2f) else getDarkGaugeCardBg(),
                                border = BorderStroke(
                                    1.dp,
                                    if (active) getGaugeUnifiedTitleColor() else Color(0xFF334155)
                                )
                            ) {
                                Text(
                                    text = category,
                                    color = if (active) getGaugeUnifiedTitleColor() else MaterialTheme.colorScheme.onSurface,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                                    maxLines = 1
                                )
                            }
                        }
                    }
                }
                // With fill = false, the list takes only the height it needs, within the 420.dp
                // limit left after the chips, and scrolls beyond that.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // "All" matches every definition. Any other chip matches the category by exact
                    // string.
                    definitions
                        .filter { selectedCategory == "All" || it.category == selectedCategory }
                        .forEach { definition ->
                            val selected = definition.id in selectedIds
                            // The spec is rebuilt on every recomposition for each visible entry,
                            // so the titles and icons reflect the current unit flags.
                            val spec = FrontGaugeCatalog.buildSpec(definition.id, tel, usePsi, useKmh)
                            val cardBg = if (selected) SafeGreen.copy(alpha = 0.14f) else getDarkGaugeCardBg()
                            // The selected state comes from currentItems. The card only changes
                            // after the caller feeds the updated list back in.
                            Surface(
                                onClick = {
                                    val updated = if (selected) {
                                        // This removes every entry with this id, not just the
                                        // first.
                                        currentItems.filterNot { it.id == definition.id }
                                    } else {
                                        // New gauges are appended at the end with MEDIUM width and
                                        // the caller's default height. For example, [a, b] becomes
                                        // [a, b, c].
                                        currentItems + FrontGaugeConfig(
                                            definition.id,
                                            GaugeCardWidth.MEDIUM,
                                            defaultAddHeight
                                        )
                                    }
                                    onUpdateItems(updated)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(9.dp),
                                color = cardBg,
                                border = BorderStroke(1.dp, if (selected) SafeGreen else Color(0xFF1E293B))
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(9.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Text(spec.icon, fontSize = 18.sp)
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            spec.title,
                                            color = if (selected) SafeGreen else scheme.onSurface,
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.ExtraBold,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        Text(
                                            definition.category,
                                            color = scheme.onSurfaceVariant,
                                            fontSize = 8.sp
                                        )
                                    }
                                }
                            }
                        }
                }
            }
        },
        containerColor = dialogColor
    )
}
