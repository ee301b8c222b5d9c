package com.torvevia.speedcam.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/* Recomposition callback that forwards the captured arguments together with the supplied composer. */
class CustomizableGaugeBoardLambda21(
    val title: String,
    val subtitle: String,
    val titleColor: Color,
    val valueColor: Color,
    val labelColor: Color,
    val backgroundColor: Color,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
) : (Composer?, Int) -> Unit {
    /**
     * Only composer and changedFlags come from the current pass. The text, colors and modifier are
     * the captured values.
     */
    override fun invoke(
        composer: Composer?,
        changedFlags: Int,
    ) {
        // Order must match GaugeTile's parameters exactly.
        return GaugeTile(
            title,
            subtitle,
            titleColor,
            valueColor,
            labelColor,
            backgroundColor,
            modifier,
            changed,
            changed1,
            composer,
            changedFlags,
        )
    }
}
