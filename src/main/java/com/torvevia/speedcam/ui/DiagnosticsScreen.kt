/*
 * Lists the diagnostic alerts held by DiagnosticAlertManager and lets the user act on them; the
 * screen keeps no alert data itself. recentAlerts and activeBanner are collected as Compose state,
 * so any change the manager publishes redraws the counts, banner and cards. Every button calls a
 * manager method, and the list on screen changes only through those flows; the single local value
 * is actionStatus, a line of feedback for the refresh and test buttons. AlertCard draws both the
 * banner and each list entry, differing only in the headline and the acknowledge and dismiss
 * callbacks passed in.
 */
package com.torvevia.speedcam.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvevia.speedcam.service.DiagnosticAlertManager
import com.torvevia.speedcam.service.VehicleAnomalyAlert
import com.torvevia.speedcam.ui.theme.AlertRed
import com.torvevia.speedcam.ui.theme.SafeGreen
import com.torvevia.speedcam.ui.theme.WarningAmber

/**
 * Tab 3: the diagnostic alerts of the P4 hub, the garage server and the ntfy battery topic
 * (DiagnosticAlertManager.recentAlerts), the live banner, acknowledge/dismiss one or all, the P4
 * test alert and an immediate refresh.
 */
@Composable
fun DiagnosticsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val colorScheme = MaterialTheme.colorScheme
    // Called without an initial value, which Compose offers only for a StateFlow, so the first
    // frame already shows the manager's current values.
    val alerts by DiagnosticAlertManager.recentAlerts.collectAsState()
    val banner by DiagnosticAlertManager.activeBanner.collectAsState()
    // The test alert reports back from a background thread; a state write is safe from there.
    val actionStatus = remember { mutableStateOf<String?>(null) }
    // Recounted on each recomposition from the collected list; it feeds the header and gates
    // Acknowledge All.
    val unacked = alerts.count { !it.acknowledged }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(colorScheme.background)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Text("Vehicle Diagnostics", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = colorScheme.onSurface)
            Text(
                "${alerts.size} alerts • $unacked unacknowledged",
                modifier = Modifier.testTag("diag_counts"),
                fontSize = 12.sp,
                color = colorScheme.onSurfaceVariant
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // refreshNow takes no callback, so Refreshing... stays until another button writes
                // a new status.
                OutlinedButton(
                    onClick = {
                        actionStatus.value = "Refreshing..."
                        DiagnosticAlertManager.refreshNow(context)
                    },
                    modifier = Modifier.weight(1f).testTag("diag_refresh")
                ) { Text("Refresh") }
                // Only the message from the callback reaches the status line; its first argument
                // is ignored.
                OutlinedButton(
                    onClick = {
                        actionStatus.value = "Sending P4 test alert..."
                        DiagnosticAlertManager.triggerP4TestAlert { _, msg -> actionStatus.value = msg }
                    },
                    modifier = Modifier.weight(1f).testTag("diag_test_alert")
                ) { Text("P4 Test Alert") }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // Enabled only while some alert is unacknowledged, whereas Dismiss All next to it
                // needs just a non-empty list.
                OutlinedButton(
                    onClick = { DiagnosticAlertManager.acknowledgeAll() },
                    enabled = unacked > 0,
                    modifier = Modifier.weight(1f).testTag("diag_ack_all")
                ) { Text("Acknowledge All") }
                OutlinedButton(
                    onClick = { DiagnosticAlertManager.dismissAll() },
                    enabled = alerts.isNotEmpty(),
                    modifier = Modifier.weight(1f).testTag("diag_dismiss_all")
                ) { Text("Dismiss All") }
            }
        }
        // The status row is added only after a button has written a message; before that the list
        // has no such item.
        actionStatus.value?.let { msg ->
            item { Text(msg, fontSize = 12.sp, color = colorScheme.onSurfaceVariant, modifier = Modifier.testTag("diag_status")) }
        }
        banner?.let { b ->
            item {
                // The banner uses its own acknowledge and dismiss calls, separate from the
                // per-alert ones used in the list below.
                AlertCard(
                    alert = b,
                    headline = "ACTIVE ALERT",
                    onAcknowledge = { DiagnosticAlertManager.acknowledgeBanner(b) },
                    onDismiss = { DiagnosticAlertManager.dismissBanner(b) },
                    modifier = Modifier.testTag("diag_banner")
                )
            }
        }
        // The placeholder and the items call below both run, but with an empty list items adds
        // nothing.
        if (alerts.isEmpty()) {
            item { Text("No diagnostic alerts", color = colorScheme.onSurfaceVariant, fontSize = 13.sp) }
        }
        items(alerts) { alert ->
            AlertCard(
                alert = alert,
                headline = null,
                onAcknowledge = { DiagnosticAlertManager.acknowledgeAlert(alert) },
                onDismiss = { DiagnosticAlertManager.dismissAlert(alert) }
            )
        }
    }
}

/**
 * Draws one alert, optionally under a headline. Severity is matched case-insensitively: critical,
 * high or error give red, warning, warn or medium give amber, and any other value, an empty one
 * included, gets a fixed default colour. Detail, metric and freeze-frame lines appear only when
 * non-blank; the Acknowledge button disappears once the alert is acknowledged, while Dismiss
 * always stays.
 */
@Composable
private fun AlertCard(
    alert: VehicleAnomalyAlert,
    headline: String?,
    onAcknowledge: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colorScheme = MaterialTheme.colorScheme
    val severityColor = when (alert.severity.lowercase()) {
        "critical", "high", "error" -> AlertRed
        "warning", "warn", "medium" -> WarningAmber
        else -> Color(0xFF00E5FF)
    }
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = colorScheme.surface)
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            headline?.let { Text(it, color = severityColor, fontSize = 10.sp, fontWeight = FontWeight.Black) }
            Text(alert.title, color = severityColor, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            // Fields are joined with bullets as given, with only severity uppercased; severity
            // warn, source P4, category engine and code 12 show as WARN • P4 • engine • 12.
            Text(
                "${alert.severity.uppercase()} • ${alert.source} • ${alert.category} • ${alert.code}",
                color = colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
            if (alert.detail.isNotBlank()) Text(alert.detail, color = colorScheme.onSurface, fontSize = 12.sp)
            if (alert.metric.isNotBlank()) Text(alert.metric, color = colorScheme.onSurfaceVariant, fontSize = 11.sp)
            if (alert.freezeFrameSummary.isNotBlank()) {
                Text(alert.freezeFrameSummary, color = colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
            Row {
                // The timestamp is shown as the stored string, and its weight pushes the buttons
                // to the end of the row.
                Text(
                    if (alert.acknowledged) "${alert.timestamp} • Acknowledged" else alert.timestamp,
                    color = if (alert.acknowledged) SafeGreen else colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    modifier = Modifier.weight(1f).padding(top = 12.dp)
                )
                if (!alert.acknowledged) TextButton(onClick = onAcknowledge) { Text("Acknowledge") }
                TextButton(onClick = onDismiss) { Text("Dismiss") }
            }
        }
    }
}
