package com.torvevia.speedcam.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

/** Waits for the next pointer event; used as a block for withTimeoutOrNull in the gauge board's gesture handling. */
internal val awaitNextPointerEvent: suspend AwaitPointerEventScope.() -> PointerEvent = {
    awaitPointerEvent()
}
