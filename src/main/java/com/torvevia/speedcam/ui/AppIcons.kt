/*
 * Maps short UI names to drawable resource ids that callers pass to AppIcon as iconRes. Each entry
 * is a plain Int from the generated R class and becomes a painter only when AppIcon draws it, so
 * the object holds no image data.
 */
package com.torvevia.speedcam.ui

import com.torvevia.speedcam.R

/**
 * Icon drawable resources used by the Compose UI.
 */
object AppIcons {
    val Overview = R.drawable.ic_app_layout_dashboard
    val Radar = R.drawable.ic_app_radar
    val Gauge = R.drawable.ic_app_gauge
    val CircleGauge = R.drawable.ic_app_circle_gauge
    val Activity = R.drawable.ic_app_activity
    /**
     * The property name and its drawable file name differ here, as with Overview. References go
     * through the property, so changing the drawable here changes every use.
     */
    val Hub = R.drawable.ic_app_cpu
    val Settings = R.drawable.ic_app_sliders_horizontal
    val Connect = R.drawable.ic_app_plug_zap
    val Power = R.drawable.ic_app_power
    val Reset = R.drawable.ic_app_rotate_ccw
    val Timer = R.drawable.ic_app_timer
    val MapPin = R.drawable.ic_app_map_pin
    val Camera = R.drawable.ic_app_camera
    val Storage = R.drawable.ic_app_hard_drive
    val BatteryWarning = R.drawable.ic_app_battery_warning
    val Graph = R.drawable.ic_app_chart_spline
    val Bar = R.drawable.ic_app_bar_chart_horizontal
    val CloudUpload = R.drawable.ic_app_cloud_upload
    val Wrench = R.drawable.ic_app_wrench
    val Compare = R.drawable.ic_app_git_compare_arrows
    val Wifi = R.drawable.ic_app_wifi
    val Plus = R.drawable.ic_app_plus
    val Move = R.drawable.ic_app_move
    val Resize = R.drawable.ic_app_maximize_2
    val Delete = R.drawable.ic_app_trash_2
    val Bell = R.drawable.ic_app_bell_ring
    val ShieldAlert = R.drawable.ic_app_shield_alert
    val ChevronLeft = R.drawable.ic_app_chevron_left
    val ChevronRight = R.drawable.ic_app_chevron_right
    val Phone = R.drawable.ic_app_smartphone
    val Tablet = R.drawable.ic_app_tablet
    val VolumeOn = R.drawable.ic_app_volume_2
    val VolumeOff = R.drawable.ic_app_volume_x
    val Zap = R.drawable.ic_app_zap
    val Alert = R.drawable.ic_app_alert_triangle
    val Check = R.drawable.ic_app_check_circle_2
    val Close = R.drawable.ic_app_x
}
