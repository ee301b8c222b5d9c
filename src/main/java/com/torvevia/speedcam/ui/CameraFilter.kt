/*
 * Fixed set of filter choices, mixing ALL, camera kinds and place names.
 */
package com.torvevia.speedcam.ui

enum class CameraFilter {
    ALL, MOBILE, HOTSPOTS, COLCHESTER, IPSWICH, ESSEX, SUFFOLK, NORFOLK, FIXED, AVERAGE, RED_LIGHT, CUSTOM
}
