package com.torvevia.speedcam.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize
import com.torvevia.speedcam.data.FrontGaugeConfig

/**
 * Gauge board with an edit mode in which gauges can be reordered, replaced and removed.
 * Every change to the item list is reported through [onItemsChanged].
 */
@Composable
private fun CustomizableGaugeBoard(
    items: List<FrontGaugeConfig>,
    isEditMode: Boolean,
    expandedGauge: ActiveGaugeType?,
    backgroundColor: Color,
    customLabels: Map<String, String>,
    onGaugeTap: (FrontGaugeConfig) -> Unit,
    onActivateWarning: () -> Unit,
    onItemsChanged: (List<FrontGaugeConfig>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Seeded from items only once. Later changes to items do not reset it.
    var workingItems by remember { mutableStateOf(items) }

    /** Id of the gauge currently being dragged, or null when idle. */
    var draggingId by remember { mutableStateOf<String?>(null) }

    var dragPointerPos by remember { mutableStateOf(Offset.Zero) }

    var dragGrabOffset by remember { mutableStateOf(Offset.Zero) }

    /** Measured size of the grabbed card. */
    var draggedCardSize by remember { mutableStateOf(IntSize.Zero) }

    var hasDraggedPastThreshold by remember { mutableStateOf(false) }

    var lastSwapTargetId by remember { mutableStateOf<String?>(null) }

    /** Id of the gauge whose menu is open, or null. */
    var menuTargetId by remember { mutableStateOf<String?>(null) }

    /** Board-space bounds of each gauge, keyed by item id. */
    val slotBounds = remember { mutableStateMapOf<String, Rect>() }

    /** The board's own coordinates. */
    var boardCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }

    // These let long-lived handlers read the latest values without restarting.
    val currentWorkingItems by rememberUpdatedState(workingItems)
    val currentOnItemsChanged by rememberUpdatedState(onItemsChanged)
    val currentOnGaugeTap by rememberUpdatedState(onGaugeTap)
    val currentEditMode by rememberUpdatedState(isEditMode)

    /**
     * Records a gauge's current bounds in board space. Keyed by [FrontGaugeConfig.id] rather than
     * positional index, so a reordered gauge keeps its bounds under its own key.
     */
    fun updateSlotBounds(item: FrontGaugeConfig, coords: LayoutCoordinates) {
        val root = boardCoords ?: return
        // localBoundingBoxOf requires attached coordinates, so skip until both layouts are placed.
        if (!root.isAttached || !coords.isAttached) return
        // Passing false gives the full unclipped bounds.
        slotBounds[item.id] = root.localBoundingBoxOf(coords, false)
    }

    // Drop slotBounds records for gauges that no longer exist.
    DisposableEffect(workingItems) {
        val valid = workingItems.mapTo(HashSet()) { it.id }
        // Removing keys also removes their entries from the state map.
        slotBounds.keys.retainAll(valid)
        onDispose { }
    }

    /**
     * Replaces the gauge with [activeMenuItem]'s id by [updatedItem] and notifies the parent.
     */
    fun replaceItem(activeMenuItem: FrontGaugeConfig, updatedItem: FrontGaugeConfig) {
        val replaced = workingItems.map { if (it.id == activeMenuItem.id) updatedItem else it }
        workingItems = replaced
        onItemsChanged(replaced)
    }

    /**
     * Moves [activeMenuItem] by [delta] positions, clamped to the list bounds, and notifies the
     * parent. [delta] is `-1` for up, `1` for down.
     */
    fun moveItem(activeMenuItem: FrontGaugeConfig, delta: Int) {
        val curIdx = workingItems.indexOfFirst { it.id == activeMenuItem.id }
        // Clamping keeps the move inside the list. With three gauges, moving index 2 by 1 gives
        // target 2, which equals the current index, so nothing happens.
        val targetIdx = (curIdx + delta).coerceIn(0, workingItems.lastIndex)
        // curIdx is -1 when the gauge is gone. Clamping alone could turn that into a valid target
        // such as 0, so it must be rejected here.
        if (curIdx < 0 || targetIdx == curIdx) return
        val mutable = workingItems.toMutableList()
        // Removing first and then inserting at targetIdx gives a one-step swap for delta ±1.
        val moved = mutable.removeAt(curIdx)
        mutable.add(targetIdx, moved)
        workingItems = mutable
        onItemsChanged(mutable)
    }

    /**
     * Removes [activeMenuItem], notifies the parent and closes the menu.
     */
    fun removeItem(activeMenuItem: FrontGaugeConfig) {
        val removed = workingItems.filter { it.id != activeMenuItem.id }
        workingItems = removed
        onItemsChanged(removed)
        // The menu's target no longer exists.
        menuTargetId = null
    }

}
