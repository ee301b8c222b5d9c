/*
 * Turns rule deletion into a plain () -> Unit click handler: each call launches a coroutine in the
 * given scope that runs DeleteCustomCanPidAction, so the click returns without waiting for it.
 */
package com.torvevia.speedcam.ui

import com.torvevia.speedcam.data.CustomCanPidRule
import kotlinx.coroutines.launch

/** Delete button action for one rule row. */
internal class DeleteCustomCanPidClick(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val rule: CustomCanPidRule,
    private val effectiveUrl: String
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            DeleteCustomCanPidAction(
                context = context,
                rule = rule,
                effectiveUrl = effectiveUrl
            ).invoke()
        }
    }
}
