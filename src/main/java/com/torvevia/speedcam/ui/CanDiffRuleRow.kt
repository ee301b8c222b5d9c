/*
 * Draws one custom CAN PID rule as a row: its label over a monospace decode summary, the caller's
 * preformatted live value, then a delete button. The button hands scope, context, rule and URL to
 * DeleteCustomCanPidClick, which deletes the rule in a background coroutine.
 */
package com.torvevia.speedcam.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvevia.speedcam.data.CustomCanPidRule
import com.torvevia.speedcam.data.CustomPidLive
import com.torvevia.speedcam.ui.theme.SafeGreen

/** One rule: label, live value, delete. */
internal class CanDiffRuleRow(
    private val live: CustomPidLive?,
    private val liveStr: String,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val rule: CustomCanPidRule,
    private val effectiveUrl: String,
    private val colorScheme: androidx.compose.material3.ColorScheme
) {
    @Composable
    operator fun invoke() {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the text column all leftover width, which keeps the value and the
            // button pushed to the right end.
            Column(Modifier.weight(1f)) {
                Text(
                    rule.label, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    color = colorScheme.onSurface
                )
                // Bitflag rules show their bit mask and other rules show type and scale; for
                // example canId 3B0, byteIndex 2, dtype u16 and scale 0.1 give "3B0 B2 (u16
                // ×0.1)".
                Text(
                    "${rule.canId} B${rule.byteIndex} (${if (rule.dtype == "bitflag") rule.bitMask else "${rule.dtype} ×${rule.scale}"})",
                    fontSize = 10.sp, fontFamily = FontFamily.Monospace,
                    color = colorScheme.onSurfaceVariant
                )
            }
            // The value is green only when live exists and flagOn is true; a null live or a clear
            // flag gives cyan.
            Text(
                liveStr, color = if (live?.flagOn == true) SafeGreen else Color(0xFF00E5FF),
                fontSize = 13.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.padding(end = 8.dp)
            )
            // Keyed on the four inputs, the same click handler survives recomposition and is
            // rebuilt only when one of them changes.
            IconButton(onClick = remember(scope, context, rule, effectiveUrl) {
                DeleteCustomCanPidClick(scope, context, rule, effectiveUrl)
            }, modifier = Modifier.size(28.dp)) {
                DSBIcon("delete", tint = Color(0xFFFF1744))
            }
        }
    }
}
