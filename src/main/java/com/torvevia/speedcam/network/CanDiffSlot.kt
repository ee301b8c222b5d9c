/*
 * Defines the four snapshot steps in capture order, alternating ON and OFF, each with a file name
 * base, title and hint.
 */
package com.torvevia.speedcam.network

enum class CanDiffSlot(val fileBase: String, val shortTitle: String, val hint: String) {
    ON_1("ON_1", "1. Snap ON #1", "Start-Stop active (dash (A) OFF light off)"),
    OFF_1("OFF_1", "2. Snap OFF #1", "Press (A) OFF button, wait 1s, tap"),
    ON_2("ON_2", "3. Snap ON #2", "Press button again (active), wait 1s, tap"),
    OFF_2("OFF_2", "4. Snap OFF #2", "Press button again (OFF), wait 1s, tap"),
}
