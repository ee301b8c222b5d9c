package com.torvevia.speedcam.ui

import com.torvevia.speedcam.data.CustomCanPidRule
import com.torvevia.speedcam.network.ServerLinkManager

internal class DeleteCustomCanPidAction(
    private val context: android.content.Context,
    private val rule: CustomCanPidRule,
    private val effectiveUrl: String
) {
    /**
     * Sends only rule.key to identify the rule; no other rule field is passed to the delete call.
     * Named, because the declaration takes the dongle base before the key.
     */
    suspend operator fun invoke() {
        ServerLinkManager.deleteCustomCanPid(context, key = rule.key, dongleBaseOverride = effectiveUrl)
    }
}
