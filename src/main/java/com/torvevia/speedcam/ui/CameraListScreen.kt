/*
 * Shows a searchable, filterable list of speed cameras and a detail dialog for the one the user
 * taps. When a location fix is present, the list is sorted nearest first. CameraListScreen keeps
 * the search text, the chosen filter and the selected camera in remembered state, and rebuilds
 * filteredCameras from those values plus the camera list and the tracking state. Each pair of
 * camera and optional distance is drawn by CameraCardItem. From the dialog the user can start a
 * simulated approach through the tracking service and then call onSwitchToRadarTab, open the spot
 * in a map app through a geo intent, or remove a user-added pin through the repository.
 * isHotspotCamera backs both the Hotspots filter and its chip count, so the two agree, and
 * SpeedLimitRoundel draws the limit plate on both the cards and the dialog title.
 */
package com.torvevia.speedcam.ui

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.SpeedCamera
import com.torvevia.speedcam.data.SpeedCameraRepository
import com.torvevia.speedcam.service.LocationHelper
import com.torvevia.speedcam.service.SpeedCameraTrackingService
import com.torvevia.speedcam.service.TrackingState
import com.torvevia.speedcam.ui.theme.AlertRed
import com.torvevia.speedcam.ui.theme.SafeGreen
import com.torvevia.speedcam.ui.theme.WarningAmber

/**
 * Renders the whole tab from the values passed in. cameras and trackingState drive the list, and
 * settings supplies the display limit, unit label and per-camera alert flag. onSwitchToRadarTab is
 * called only after a simulation has been requested from the dialog.
 */
@Composable
fun CameraListScreen(
    cameras: List<SpeedCamera>,
    trackingState: TrackingState,
    settings: AppSettings,
    settingsVersion: Long,
    onSwitchToRadarTab: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val colorScheme = MaterialTheme.colorScheme
    val useKmh = remember(settingsVersion) { settings.useKmh }
    
    // These three values use remember, not rememberSaveable, so they survive recomposition but
    // reset to empty search, ALL and no dialog when the composable leaves composition or the
    // activity is recreated.
    var searchQuery by remember { mutableStateOf("") }
    var selectedFilter by remember { mutableStateOf(CameraFilter.ALL) }
    var selectedCamera by remember { mutableStateOf<SpeedCamera?>(null) }

    // Recomputed whenever the list, query, filter or tracking state changes. Distance comes from
    // trackingState, so each new location filters, measures and sorts the whole list again.
    // settings is not a key, because it is only read later, per row.
    val filteredCameras = remember(cameras, searchQuery, selectedFilter, trackingState) {
        cameras.filter { cam ->
            val matchesFilter = when (selectedFilter) {
                CameraFilter.ALL -> true
                // Exact, case-insensitive match: "Mobile" passes, but a kind such as "mobile van"
                // does not.
                CameraFilter.MOBILE -> cam.kind.equals("mobile", ignoreCase = true)
                // Same predicate as the Hotspots chip count (isHotspotCamera below).
                CameraFilter.HOTSPOTS -> isHotspotCamera(cam)
                CameraFilter.FIXED -> cam.kind.equals("fixed", ignoreCase = true)
                // Average-speed cameras are stored under either kind string, so both count here
                // and in the Average chip count.
                CameraFilter.AVERAGE -> cam.kind.equals("average", ignoreCase = true) || cam.kind.equals("specs", ignoreCase = true)
                // Substring match, unlike the exact checks above, so any kind containing "red" or
                // "light" passes, e.g. "Red Light" or "redlight".
                CameraFilter.RED_LIGHT -> cam.kind.contains("red", ignoreCase = true) || cam.kind.contains("light", ignoreCase = true)
                CameraFilter.CUSTOM -> cam.isUserAdded
                // The flag or the town text is enough on its own, so a camera with a blank town
                // still matches if isColchester is set.
                CameraFilter.COLCHESTER -> cam.isColchester || cam.town.contains("colchester", ignoreCase = true)
                CameraFilter.IPSWICH -> cam.isIpswich || cam.town.contains("ipswich", ignoreCase = true)
                // Matches on the Colchester flag, a town name, or a lat/lon box with
                // Ipswich-flagged cameras cut out. For example, lat 51.9, lon 0.9 with a blank
                // town passes through the box alone. Colchester cameras also pass the COLCHESTER
                // filter, so one camera can show under more than one region chip.
                CameraFilter.ESSEX -> cam.isColchester ||
                        cam.town.contains("chelmsford", ignoreCase = true) ||
                        cam.town.contains("southend", ignoreCase = true) ||
                        cam.town.contains("basildon", ignoreCase = true) ||
                        cam.town.contains("harlow", ignoreCase = true) ||
                        cam.town.contains("braintree", ignoreCase = true) ||
                        cam.town.contains("harwich", ignoreCase = true) ||
                        cam.town.contains("clacton", ignoreCase = true) ||
                        cam.town.contains("rayleigh", ignoreCase = true) ||
                        cam.town.contains("coggeshall", ignoreCase = true) ||
                        (cam.lat in 51.45..52.05 && cam.lon in 0.0..1.30 && !cam.isIpswich)
                // Unlike Essex, there is no coordinate fallback, so a Suffolk camera with a blank
                // town and no isIpswich flag never matches here.
                CameraFilter.SUFFOLK -> cam.isIpswich ||
                        cam.town.contains("bury", ignoreCase = true) ||
                        cam.town.contains("lowestoft", ignoreCase = true) ||
                        cam.town.contains("newmarket", ignoreCase = true) ||
                        cam.town.contains("woodbridge", ignoreCase = true) ||
                        cam.town.contains("stowmarket", ignoreCase = true) ||
                        cam.town.contains("sudbury", ignoreCase = true) ||
                        cam.town.contains("saxmundham", ignoreCase = true) ||
                        cam.town.contains("mildenhall", ignoreCase = true) ||
                        cam.town.contains("needham", ignoreCase = true)
                // The latitude test ignores longitude, so any camera at or north of 52.38 counts
                // as Norfolk. A camera whose town names a Suffolk place can match both filters.
                CameraFilter.NORFOLK -> cam.town.contains("norwich", ignoreCase = true) ||
                        cam.town.contains("yarmouth", ignoreCase = true) ||
                        cam.town.contains("lynn", ignoreCase = true) ||
                        cam.town.contains("thetford", ignoreCase = true) ||
                        cam.town.contains("dereham", ignoreCase = true) ||
                        cam.lat >= 52.38
            }

            // A blank or all-space query keeps every camera. Otherwise the trimmed, lowercased
            // query is a substring test over road, street, town, kind text and the limit number.
            // So "30" matches a 30 mph camera and also any road or town containing "30", and "A12
            // " becomes "a12".
            val matchesSearch = if (searchQuery.isBlank()) {
                true
            } else {
                val q = searchQuery.trim().lowercase()
                cam.road.lowercase().contains(q) ||
                        cam.street.lowercase().contains(q) ||
                        cam.town.lowercase().contains(q) ||
                        cam.getKindDisplay().lowercase().contains(q) ||
                        cam.limitMph.toString().contains(q)
            }

            matchesFilter && matchesSearch
        }.map { cam ->
            val dist = if (trackingState.userLat != 0.0 && trackingState.userLon != 0.0) {
                LocationHelper.haversineDistanceMeters(trackingState.userLat, trackingState.userLon, cam.lat, cam.lon)
            } else null
            cam to dist
        }.sortedBy { it.second ?: Double.MAX_VALUE } // Sort by distance when GPS is active
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorScheme.background)
            .padding(16.dp)
    ) {
        // Interactive Filter Search bar
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(
                    "Search road, town or type (e.g. A12, A14, Lexden)...",
                    color = colorScheme.onSurfaceVariant
                )
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = null,
                    tint = colorScheme.onSurfaceVariant
                )
            },
            trailingIcon = {
                if (searchQuery.isNotBlank()) {
                    // Clearing sets the query to an empty string, which is blank, so the filter
                    // block keeps every camera again. The button is shown only while the query has
                    // non-space text.
                    IconButton(onClick = { searchQuery = "" }) {
                        ClearSearchIcon(colorScheme = colorScheme)
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colorScheme.onSurface,
                unfocusedTextColor = colorScheme.onSurface,
                focusedContainerColor = colorScheme.surface,
                unfocusedContainerColor = colorScheme.surface,
                focusedBorderColor = AlertRed,
                unfocusedBorderColor = colorScheme.surfaceVariant
            )
        )

        Spacer(modifier = Modifier.height(10.dp))

        // Horizontal Filter Chips
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each chip count is taken from the full cameras list, not filteredCameras, so counts
            // stay the same while the user types or switches filters.
            item {
                FilterChip(
                    selected = selectedFilter == CameraFilter.ALL,
                    onClick = { selectedFilter = CameraFilter.ALL },
                    label = { Text("All (${cameras.size})") }
                )
            }
            item {
                // Uses the same exact "mobile" test as the MOBILE filter, so the count equals what
                // that filter lists before any search text.
                val count = cameras.count { it.kind.equals("mobile", ignoreCase = true) }
                FilterChip(
                    selected = selectedFilter == CameraFilter.MOBILE,
                    onClick = { selectedFilter = CameraFilter.MOBILE },
                    label = { Text("Mobiles (${count})") }
                )
            }
            // Shares isHotspotCamera with the HOTSPOTS filter, so count and list cannot disagree.
            item {
                val count = cameras.count { isHotspotCamera(it) }
                FilterChip(
                    selected = selectedFilter == CameraFilter.HOTSPOTS,
                    onClick = { selectedFilter = CameraFilter.HOTSPOTS },
                    label = { Text("Hotspots (${count})") }
                )
            }
            item {
                val count = cameras.count { it.kind.equals("fixed", ignoreCase = true) }
                FilterChip(
                    selected = selectedFilter == CameraFilter.FIXED,
                    onClick = { selectedFilter = CameraFilter.FIXED },
                    label = { Text("Fixed (${count})") }
                )
            }
            item {
                // The count must test the same two kind strings as the AVERAGE filter to match its
                // list.
                val count = cameras.count { it.kind.equals("average", ignoreCase = true) || it.kind.equals("specs", ignoreCase = true) }
                FilterChip(
                    selected = selectedFilter == CameraFilter.AVERAGE,
                    onClick = { selectedFilter = CameraFilter.AVERAGE },
                    label = { Text("Average (${count})") }
                )
            }
            // The red-light and region chips carry no count. Their rules are only evaluated when
            // the chip is selected.
            item {
                FilterChip(
                    selected = selectedFilter == CameraFilter.RED_LIGHT,
                    onClick = { selectedFilter = CameraFilter.RED_LIGHT },
                    label = { Text("Red Light") }
                )
            }
            item {
                FilterChip(
                    selected = selectedFilter == CameraFilter.ESSEX,
                    onClick = { selectedFilter = CameraFilter.ESSEX },
                    label = { Text("Essex Region") }
                )
            }
            item {
                FilterChip(
                    selected = selectedFilter == CameraFilter.SUFFOLK,
                    onClick = { selectedFilter = CameraFilter.SUFFOLK },
                    label = { Text("Suffolk Region") }
                )
            }
            item {
                FilterChip(
                    selected = selectedFilter == CameraFilter.NORFOLK,
                    onClick = { selectedFilter = CameraFilter.NORFOLK },
                    label = { Text("Norfolk Region") }
                )
            }
            item {
                FilterChip(
                    selected = selectedFilter == CameraFilter.COLCHESTER,
                    onClick = { selectedFilter = CameraFilter.COLCHESTER },
                    label = { Text("Colchester Zone") }
                )
            }
            item {
                FilterChip(
                    selected = selectedFilter == CameraFilter.IPSWICH,
                    onClick = { selectedFilter = CameraFilter.IPSWICH },
                    label = { Text("Ipswich Zone") }
                )
            }
            // Counted while the row's items are built, so the Custom Pins chip appears only when
            // at least one user-added camera is in the list.
            val customCount = cameras.count { it.isUserAdded }
            if (customCount > 0) {
                item {
                    FilterChip(
                        selected = selectedFilter == CameraFilter.CUSTOM,
                        onClick = { selectedFilter = CameraFilter.CUSTOM },
                        label = { Text("Custom Pins (${customCount})") }
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Status and helper
        Text(
            "${filteredCameras.size} cameras found • Tap any camera to inspect or simulate",
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
            color = colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // No id keys: hotspot ids are hashes that can collide with each other and with
            // custom pin ids, and LazyColumn throws on a duplicate key.
            items(
                filteredCameras
            ) { (camera, distMeters) ->
                val displayLimit = settings.formatLimitValue(camera.limitMph)
                // Read from settings on every composition of the row, so a muted camera shows
                // "(Muted)" on its card without being dropped from the list.
                val isEnabled = settings.getCameraWarningEnabled(camera.id)

                CameraCardItem(
                    camera = camera,
                    displayLimit = displayLimit,
                    isEnabledForAlert = isEnabled,
                    distanceMeters = distMeters,
                    onClick = { selectedCamera = camera }
                )
            }
        }
    }

    // Camera Detailed Inspect Dialog
    selectedCamera?.let { cam ->
        val displayLimit = settings.formatLimitValue(cam.limitMph)
        // Used only in the dialog text. The card and dialog roundels show the bare number from
        // formatLimitValue.
        val unitLabel = settings.speedUnitLabel()

        // Dismissing the dialog or pressing Close sets selectedCamera back to null, which removes
        // the dialog on the next composition.
        AlertDialog(
            onDismissRequest = { selectedCamera = null },
            confirmButton = {
                TextButton(onClick = { selectedCamera = null }) {
                    CloseButtonLabel()
                }
            },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SpeedLimitRoundel(limitValue = displayLimit, showUnit = false, modifier = Modifier.size(46.dp))
                    Spacer(modifier = Modifier.width(12.dp))
                    Column {
                        Text(
                            text = cam.getFormattedTitle(),
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The town line is skipped when the town is blank, so the title stands
                        // alone.
                        if (cam.town.isNotBlank()) {
                            Text(
                                text = cam.town,
                                color = colorScheme.onSurfaceVariant,
                                fontSize = 13.sp
                            )
                        }
                    }
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "Type: ${cam.getKindDisplay()}",
                        color = WarningAmber,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = "Speed Limit: $displayLimit $unitLabel",
                        fontSize = 14.sp
                    )
                    // Five decimals in the default locale, e.g. 51.889, 0.901 gives "51.88900,
                    // 0.90100". Locales that use a comma for decimals print commas.
                    Text(
                        text = "Coordinates: %.5f, %.5f".format(cam.lat, cam.lon),
                        color = colorScheme.onSurfaceVariant,
                        fontSize = 13.sp
                    )
                    // The collisions line appears only for a positive count, and stays hidden for
                    // zero.
                    if (cam.collisions > 0) {
                        Text(
                            text = "Recorded nearby collisions: ${cam.collisions}",
                            color = AlertRed,
                            fontSize = 13.sp
                        )
                    }

                    Spacer(modifier = Modifier.height(6.dp))

                    // Direct Simulator controls
                    Button(
                        onClick = {
                            selectedCamera = null
                            // Run simulation in TrackingService
                            SpeedCameraTrackingService.simulateCameraApproach(context, cam.id)
                            // Switch tab to radar display to view alerts
                            onSwitchToRadarTab()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = SafeGreen)
                    ) {
                        SimulateButtonLabel()
                    }

                    OutlinedButton(
                        onClick = {
                            try {
                                // The map label always uses the raw limitMph with "mph", whatever
                                // unit the settings choose for display. The label is encoded so
                                // that spaces and brackets in the title do not break the query
                                // part of the URI.
                                val label = cam.getFormattedTitle() + " (${cam.limitMph} mph)"
                                val encodedLabel = android.net.Uri.encode(label)
                                // Builds the form geo:lat,lon?q=lat,lon(label), so a map app both
                                // centres on the point and drops a labelled marker. Kotlin's
                                // Double to string conversion always uses a dot, whatever the
                                // locale.
                                val geoUri = android.net.Uri.parse("geo:${cam.lat},${cam.lon}?q=${cam.lat},${cam.lon}($encodedLabel)")
                                val intent = Intent(Intent.ACTION_VIEW, geoUri)
                                // startActivity throws when no installed app handles the intent.
                                // The catch turns that, and any other exception from building the
                                // intent, into a short toast instead of a crash.
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                Toast.makeText(context, "No map application installed", Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        OpenMapButtonLabel()
                    }

                    // Only user-added pins get a remove button. The list here changes only when
                    // the caller passes in a new cameras list after the repository update.
                    if (cam.isUserAdded) {
                        OutlinedButton(
                            onClick = {
                                SpeedCameraRepository.getInstance(context).removeCustomCamera(cam.id)
                                selectedCamera = null
                                Toast.makeText(context, "Removed custom camera pin", Toast.LENGTH_SHORT).show()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = AlertRed)
                        ) {
                            RemoveButtonLabel()
                        }
                    }
                }
            }
        )
    }
}

/**
 * Draws one list row: the limit plate, the title, the town when present, a kind tag, and the
 * distance on the right when it is known. Tapping anywhere on the card calls onClick.
 */
@Composable
fun CameraCardItem(
    camera: SpeedCamera,
    displayLimit: Int,
    isEnabledForAlert: Boolean,
    distanceMeters: Double?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colorScheme = MaterialTheme.colorScheme

    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = colorScheme.surface)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Speed limit roundel plate
            SpeedLimitRoundel(
                limitValue = displayLimit,
                showUnit = false,
                modifier = Modifier.size(52.dp)
            )

            Spacer(modifier = Modifier.width(14.dp))

            // weight(1f) lets the text column take all leftover width, which keeps the distance
            // column pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = camera.getFormattedTitle(),
                    color = colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                
                if (camera.town.isNotBlank()) {
                    Text(
                        text = camera.town,
                        color = colorScheme.onSurfaceVariant,
                        fontSize = 13.sp
                    )
                }
                
                Spacer(modifier = Modifier.height(2.dp))
                
                // Builds the kind display text with optional suffixes. A muted custom pin whose
                // kind text is "Mobile" gives "Mobile • Custom Pin (Muted)".
                val typeTag = buildString {
                    append(camera.getKindDisplay())
                    if (camera.isUserAdded) append(" • Custom Pin")
                    if (!isEnabledForAlert) append(" (Muted)")
                }

                // Amber marks cameras that will alert, and the muted colour marks those switched
                // off in settings.
                Text(
                    text = typeTag,
                    color = if (isEnabledForAlert) WarningAmber else colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }

            // The distance column is left out entirely when there is no location fix.
            if (distanceMeters != null) {
                Column(horizontalAlignment = Alignment.End) {
                    // Below 1000 m the value is truncated to whole metres, so 999.7 shows "999 m".
                    // From 1000 m it is one decimal in km, so 1240 shows "1.2 km".
                    val distText = if (distanceMeters < 1000) {
                        "${distanceMeters.toInt()} m"
                    } else {
                        "%.1f km".format(distanceMeters / 1000.0)
                    }
                    // Distances under 600 m are drawn in red to mark cameras that are close by.
                    Text(
                        text = distText,
                        color = if (distanceMeters < 600) AlertRed else colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Stored hotspots come into the list as mobile cameras mapped to ids 80000..179999
 * (HotspotEntity.toSpeedCamera); custom pins (ids from 90001) are never hotspots.
 */
private fun isHotspotCamera(cam: SpeedCamera): Boolean =
    !cam.isUserAdded && cam.kind.equals("mobile", ignoreCase = true) &&
        (cam.id in 80000..179999 || cam.street.contains("layby", ignoreCase = true))

/**
 * UK speed-limit roundel: white disc, red ring, black bold number, and the unit under it when
 * showUnit is set.
 */
@Composable
fun SpeedLimitRoundel(limitValue: Int, showUnit: Boolean, modifier: Modifier = Modifier, unitLabel: String = "MPH") {
    // Modifier order matters here. clip makes the white background round, and border comes after
    // background, so the 5 dp red ring is painted on top of the disc.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(Color.White)
            .border(BorderStroke(5.dp, Color(0xFFD32F2F)), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The number has a fixed 17 sp size, whatever plate size the modifier sets (46 dp in
            // the dialog, 52 dp on cards).
            Text(limitValue.toString(), color = Color.Black, fontWeight = FontWeight.Black, fontSize = 17.sp)
            if (showUnit) Text(unitLabel, color = Color.DarkGray, fontWeight = FontWeight.Bold, fontSize = 8.sp)
        }
    }
}

@Composable
private fun ClearSearchIcon(colorScheme: ColorScheme) {
    // The icon button has no text, so this contentDescription is what screen readers announce for
    // it.
    Icon(imageVector = Icons.Default.Close, contentDescription = "Clear search", tint = colorScheme.onSurfaceVariant)
}

@Composable
private fun CloseButtonLabel() {
    Text("Close")
}

@Composable
private fun SimulateButtonLabel() {
    // Black bold text is set explicitly to stand out against the SafeGreen container colour of the
    // simulate button.
    Text("Simulate Approach", color = Color.Black, fontWeight = FontWeight.Bold)
}

@Composable
private fun OpenMapButtonLabel() {
    Text("Open in Maps")
}

@Composable
private fun RemoveButtonLabel() {
    // Bold text, with the red content colour coming from the enclosing outlined button.
    Text("Remove Custom Pin", fontWeight = FontWeight.Bold)
}
