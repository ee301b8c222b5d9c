package com.torvevia.speedcam.ui

import androidx.annotation.DrawableRes

/**
 * One entry of the phone bottom bar and the tablet rail. index is the tab it selects; a positive
 * badgeCount shows as a badge on the icon.
 */
data class MainNavTab(
    val index: Int,
    val label: String,
    @DrawableRes val iconRes: Int,
    val contentDescription: String,
    val badgeCount: Int = 0
)
