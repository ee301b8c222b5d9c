/*
 * Deletes one custom CAN PID rule by passing the context, the rule's key and the given URL to
 * ServerLinkManager, as a suspend call.
 */
package com.torvevia.speedcam.ui

import com.torvevia.speedcam.data.CustomCanPidRule
import com.torvevia.speedcam.network.ServerLinkManager

internal class DeleteCustomCanPidAction(
    private val context: android.content.Context,
    private val rule: CustomCanPidRule,
    private val effectiveUrl: String
) {
    suspend operator fun invoke() {
        ServerLinkManager.deleteCustomCanPid(context, rule.key, effectiveUrl)
    }
}
