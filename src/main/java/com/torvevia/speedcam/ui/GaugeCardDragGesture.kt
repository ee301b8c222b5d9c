package com.torvevia.speedcam.ui

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.torvevia.speedcam.data.FrontGaugeConfig

/**
 * Tap, long-press and drag-to-reorder handling for the gauge cards.
 *
 * A press on a slot waits for the long-press timeout (150 ms in edit mode,
 * the platform timeout otherwise). Lifting before that is a tap: outside edit
 * mode it reports the tapped gauge, in edit mode it opens the card's menu.
 * Moving past the touch slop cancels the press outside edit mode and starts
 * the drag straight away in edit mode.
 *
 * During a drag, once the pointer has moved past the drag threshold, the
 * centre of the dragged card is hit-tested against the other slots and the
 * card is moved to the slot it enters. On release, a drag reports the new
 * order; a press without drag opens the card's menu.
 */
internal suspend fun AwaitPointerEventScope.gaugeCardDragGesture(
    slotBounds: SnapshotStateMap<String, Rect>,
    haptic: HapticFeedback,
    density: Density,
    currentEditMode: State<Boolean>,
    menuTargetId: MutableState<String?>,
    currentWorkingItems: State<List<FrontGaugeConfig>>,
    currentOnGaugeTap: State<((FrontGaugeConfig) -> Unit)?>,
    draggingId: MutableState<String?>,
    dragPointerPos: MutableState<Offset>,
    dragGrabOffset: MutableState<Offset>,
    draggedCardSize: MutableState<IntSize>,
    hasDraggedPastThreshold: MutableState<Boolean>,
    lastSwapTargetId: MutableState<String?>,
    workingItems: MutableState<List<FrontGaugeConfig>>,
    currentOnItemsChanged: State<(List<FrontGaugeConfig>) -> Unit>,
) {
    while (true) {
        // Downs already consumed by child composables still start a gesture here, so a card's own
        // click handling cannot block the drag.
        val down = awaitFirstDown(requireUnconsumed = false)
        val pointerDownPos = down.position
        val hitEntry =
            slotBounds.entries.firstOrNull { (_, rect) -> rect.contains(pointerDownPos) }
        // A press that lands outside every slot is ignored, and the outer loop waits for the next
        // down.
        val targetId = hitEntry?.key ?: continue
        val slotRect = slotBounds[targetId] ?: continue
        val gestureId = down.id
        val touchSlop = viewConfiguration.touchSlop
        val effectiveTimeout =
            if (currentEditMode.value) 150L
            else viewConfiguration.longPressTimeoutMillis
        val downTime = SystemClock.uptimeMillis()
        // The deadline is fixed once, so each wait below uses only the time left. In edit mode, an
        // event at 100 ms leaves 50 ms, and the press is never stretched past 150 ms.
        val deadline = downTime + effectiveTimeout

        var cancelled = false
        var released = false
        while (true) {
            val remaining = deadline - SystemClock.uptimeMillis()
            if (remaining <= 0) break
            // A timeout means the finger stayed down without moving past the slop, so it counts as
            // a long press.
            val outcome = withTimeoutOrNull(remaining) { awaitPointerEvent() } ?: break
            // Events from other pointers are skipped, and only the pointer that went down is
            // tracked.
            val change = outcome.changes.firstOrNull { it.id == gestureId } ?: continue
            if (!change.pressed) {
                released = true
                break
            }
            val dragDistance = (change.position - pointerDownPos).getDistance()
            if (dragDistance > touchSlop) {
                if (!currentEditMode.value) {
                    cancelled = true
                    break
                }
                // Leaving with neither flag set drops through to the drag, so in edit mode a move
                // starts dragging without waiting for the timeout.
                change.consume()
                break
            }
        }
        if (cancelled) continue

        if (released) {
            if (!currentEditMode.value) {
                val card = currentWorkingItems.value.firstOrNull { it.id == targetId }
                if (card != null) {
                    currentOnGaugeTap.value?.invoke(card)
                }
            } else {
                menuTargetId.value = targetId
            }
            continue
        }

        // Long press (or an edit-mode move past the slop): start dragging the card.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        draggingId.value = targetId
        dragPointerPos.value = pointerDownPos
        // The card keeps the finger at the same point it was grabbed, rather than snapping its
        // corner to the pointer.
        dragGrabOffset.value = pointerDownPos - slotRect.topLeft
        draggedCardSize.value = IntSize(slotRect.width.toInt(), slotRect.height.toInt())
        hasDraggedPastThreshold.value = false
        lastSwapTargetId.value = null

        val dragThresholdPx = with(density) { 10.dp.toPx() }
        // Moves build on this local list, so a second move does not depend on the state having
        // recomposed.
        var currentWorkingList = currentWorkingItems.value
        while (true) {
            val dragEvent = awaitPointerEvent()
            // If the pointer's change is missing, the drag ends as if the finger had been lifted.
            val change = dragEvent.changes.firstOrNull { it.id == gestureId } ?: break
            if (!change.pressed) {
                change.consume()
                break
            }
            change.consume()
            dragPointerPos.value = change.position

            if (!hasDraggedPastThreshold.value &&
                (change.position - pointerDownPos).getDistance() > dragThresholdPx
            ) {
                hasDraggedPastThreshold.value = true
            }
            if (!hasDraggedPastThreshold.value) continue

            // Hit-test with the centre of the dragged card, not the raw pointer position.
            val cardTopLeft = dragPointerPos.value - dragGrabOffset.value
            val cardSize = draggedCardSize.value
            val dragCenter = Offset(
                cardTopLeft.x + cardSize.width / 2f,
                cardTopLeft.y + cardSize.height / 2f,
            )
            val hitTarget =
                slotBounds.entries.firstOrNull { (id, rect) ->
                    id != targetId && rect.contains(dragCenter)
                }
            if (hitTarget == null) {
                lastSwapTargetId.value = null
                continue
            }
            // While the centre stays inside the slot it last moved to, no further move happens,
            // which avoids flipping back and forth.
            if (hitTarget.key == lastSwapTargetId.value) continue
            val currentIndex = currentWorkingList.indexOfFirst { it.id == targetId }
            val newIndex = currentWorkingList.indexOfFirst { it.id == hitTarget.key }
            if (currentIndex < 0 || newIndex < 0 || currentIndex == newIndex) continue
            lastSwapTargetId.value = hitTarget.key
            val swapped = currentWorkingList.toMutableList()
            val moved = swapped.removeAt(currentIndex)
            // This is a move, not a swap. Dragging A onto C in [A, B, C] gives [B, C, A].
            swapped.add(newIndex, moved)
            currentWorkingList = swapped
            workingItems.value = currentWorkingList
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }

        // These values are read before the reset below clears the drag state.
        val committedDrag = hasDraggedPastThreshold.value
        val finalItems = workingItems.value
        draggingId.value = null
        hasDraggedPastThreshold.value = false
        lastSwapTargetId.value = null

        if (committedDrag) {
            // A finished drag reports the new order.
            currentOnItemsChanged.value.invoke(finalItems)
        } else {
            // A long press without drag opens the card's menu.
            menuTargetId.value = targetId
        }
    }
}
