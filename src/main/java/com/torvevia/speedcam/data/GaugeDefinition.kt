/*
 * Immutable value holding a gauge's id, title, short description and category.
 */
package com.torvevia.speedcam.data

data class GaugeDefinition(
    val id: String,
    val title: String,
    val shortDesc: String,
    val category: String,
)
