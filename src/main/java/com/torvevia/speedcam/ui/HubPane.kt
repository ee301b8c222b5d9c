/*
 * Enumerates the hub panes; each entry carries a short text label.
 */
package com.torvevia.speedcam.ui

enum class HubPane(val label: String) {
    AI_HUB("AI-Hub"),
    OBD_DONGLE("Dongle"),
    GARAGE_SERVER("Server"),
    SD_LOGS("SD Logs"),
    CAN_DIFF("CAN Diff")
}
