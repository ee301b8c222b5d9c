package com.torvevia.speedcam.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.torvevia.speedcam.data.FrontGaugeCatalog
import com.torvevia.speedcam.data.FrontGaugeConfig
import com.torvevia.speedcam.data.VehicleTelemetry
import com.torvevia.speedcam.ui.theme.WarningAmber
import kotlin.math.roundToInt

val GaugeUnifiedTitleColor = Color(0xFF00E5FF)
val MinHighlightColor = Color(0xFF38BDF8)
val AvgHighlightColor = Color(0xFFE2E8F0)
val MaxHighlightColor = Color(0xFFFFD600)
val CoolantColdBlue = Color(0xFF29B6F6)
val DarkGaugeCardBg = Color(0xFF070C15)

@Composable
fun CustomizableGaugeBoard(
    items: List<FrontGaugeConfig>,
    tel: VehicleTelemetry,
    usePsi: Boolean,
    useKmh: Boolean = false,
    editMode: Boolean = false,
    isTabletLayout: Boolean = false,
    tabletFontBoost: Float = 1.18f,
    onItemsChanged: (List<FrontGaugeConfig>) -> Unit,
    onGaugeTap: ((FrontGaugeConfig) -> Unit)? = null,
    onRequestAddGauge: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    var workingItems by remember { mutableStateOf(items) }
    var draggingId by remember { mutableStateOf<String?>(null) }
    var dragPointerPos by remember { mutableStateOf(Offset.Zero) }
    var dragGrabOffset by remember { mutableStateOf(Offset.Zero) }
    var draggedCardSize by remember { mutableStateOf(IntSize.Zero) }
    var hasDraggedPastThreshold by remember { mutableStateOf(false) }
    var lastSwapTargetId by remember { mutableStateOf<String?>(null) }
    var menuTargetId by remember { mutableStateOf<String?>(null) }

    // Take over the caller's list whenever no drag is in progress.
    LaunchedEffect(items, draggingId) { if (draggingId == null) workingItems = items }

    var boardCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Slot rectangles of each gauge, relative to the board.
    val slotBounds = remember { mutableStateMapOf<String, Rect>() }
    DisposableEffect(workingItems) {
        // Drop bounds of gauges that are no longer on the board.
        val ids = workingItems.map { it.id }.toSet()
        // Stale rects of removed gauges would otherwise still catch touches and drag targets.
        slotBounds.keys.retainAll(ids)
        onDispose { }
    }
    // pointerInput(Unit) never restarts, so the gesture must read the latest values through these.
    val currentWorkingItems by rememberUpdatedState(workingItems)
    val currentOnItemsChanged by rememberUpdatedState(onItemsChanged)
    val currentOnGaugeTap by rememberUpdatedState(onGaugeTap)
    val currentEditMode by rememberUpdatedState(editMode)

    val rows = remember(workingItems) { FrontGaugeCatalog.packRows(workingItems) }

    // With no gauges, the whole card asks for a new one. Returning here also skips the gesture
    // handler and the customize dialog.
    if (workingItems.isEmpty()) {
        Surface(
            modifier = modifier.fillMaxWidth().clickable { onRequestAddGauge?.invoke() },
            shape = RoundedCornerShape(12.dp),
            color = DarkGaugeCardBg,
            border = BorderStroke(1.dp, Color(0xFF1E293B))
        ) {
            Column(
                modifier = Modifier.padding(vertical = 22.dp, horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("ADD GAUGE", color = GaugeUnifiedTitleColor, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
            }
        }
        return
    }

    val fontBoost = if (isTabletLayout) tabletFontBoost else 1f

    Box(
        modifier = modifier
            .fillMaxWidth()
            .onGloballyPositioned { boardCoords = it }
            .pointerInput(Unit) {
                // Stable key: the gesture reads everything through state, so it never restarts.
                awaitPointerEventScope {
                    val dragStartPx = with(density) { 8.dp.toPx() }
                    while (true) {
                        // requireUnconsumed = false lets the board see a down even when a child
                        // has already consumed it.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // Touches outside every recorded slot are ignored. If rects overlap, the
                        // first match in map order wins.
                        val touched = slotBounds.entries.firstOrNull { it.value.contains(down.position) } ?: continue
                        val touchedId = touched.key
                        val touchedRect = touched.value
                        // Lifted or moved away before the long-press timeout: a tap, or a scroll left alone.
                        val early = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                            var change = down
                            while (change.pressed && (change.position - down.position).getDistance() <= viewConfiguration.touchSlop) {
                                change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            }
                            change
                        }
                        if (early != null) {
                            // Still pressed here means the finger moved past slop: nothing is
                            // consumed, so an enclosing scroll keeps the gesture.
                            if (!early.pressed) {
                                val tappedItem = currentWorkingItems.firstOrNull { it.id == touchedId }
                                if (tappedItem != null) {
                                    // In edit mode a tap opens the menu instead of the tap
                                    // callback.
                                    if (currentEditMode) menuTargetId = touchedId else currentOnGaugeTap?.invoke(tappedItem)
                                }
                            }
                            continue
                        }
                        // Long press: pick the gauge up.
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        draggingId = touchedId
                        hasDraggedPastThreshold = false
                        lastSwapTargetId = null
                        dragPointerPos = down.position
                        // Keeps the card at the same spot under the finger. Touching (120,40) in a
                        // slot whose top-left is (100,20) gives a grab offset of (20,20). With the
                        // finger at (300,200), the floating card's top-left is (280,180).
                        dragGrabOffset = down.position - touchedRect.topLeft
                        draggedCardSize = IntSize(touchedRect.width.roundToInt(), touchedRect.height.roundToInt())
                        while (true) {
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break
                            // Consumed so that other pointer handlers do not act on the same
                            // movement while a gauge is held.
                            change.consume()
                            dragPointerPos = change.position
                            if (!hasDraggedPastThreshold) {
                                // Movement up to 8dp still counts as a hold, so releasing here
                                // opens the menu instead of committing an order.
                                if ((change.position - down.position).getDistance() <= dragStartPx) continue
                                hasDraggedPastThreshold = true
                            }
                            // Swap with the slot under the finger once per entered target.
                            val targetId = slotBounds.entries
                                .firstOrNull { it.key != touchedId && it.value.contains(change.position) }?.key
                            // After a move the target's bounds change, so the finger may still be
                            // over the same gauge. Remembering it stops the two gauges trading
                            // places on every event. Clearing it over a gap lets re-entering that
                            // gauge move it again.
                            if (targetId == null || targetId == lastSwapTargetId) {
                                if (targetId == null) lastSwapTargetId = null
                                continue
                            }
                            val from = workingItems.indexOfFirst { it.id == touchedId }
                            val to = workingItems.indexOfFirst { it.id == targetId }
                            if (from >= 0 && to >= 0) {
                                // removeAt runs before add, so this is a move, not a swap. For
                                // [A,B,C,D] with from 0 and to 2, removing A gives [B,C,D] and
                                // inserting at 2 gives [B,C,A,D]: A takes C's place and the gauges
                                // in between shift one slot toward where A was.
                                workingItems = workingItems.toMutableList().apply { add(to, removeAt(from)) }
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            }
                            lastSwapTargetId = targetId
                        }
                        // Read before the reset below clears the flag.
                        val moved = hasDraggedPastThreshold
                        // Once draggingId is null, the effect above replaces workingItems with
                        // items. The dropped order therefore survives only through items passed
                        // back after this callback.
                        draggingId = null
                        hasDraggedPastThreshold = false
                        lastSwapTargetId = null
                        // A drop commits the new order; a hold without moving opens the menu.
                        if (moved) currentOnItemsChanged(workingItems) else menuTargetId = touchedId
                    }
                }
            }
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(if (isTabletLayout) 8.dp else 6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            rows.forEach { rowItems ->
                val rowTop = rowItems.maxOf { it.height.heightDp }
                // Tablet rows are 14% taller, so a tallest item of 100dp gives 114dp.
                val rowHeightDp = if (isTabletLayout) (rowTop * 1.14f).roundToInt() else rowTop
                val rowHeight = rowHeightDp.dp
                // Rows fill a 12-column grid. Spans of 4 and 4 use 8 columns, leaving a spacer of
                // weight 4, so each gauge gets about a third of the width. At 12 or more used
                // columns there is no spacer.
                val usedCols = rowItems.sumOf { it.width.spanCols.coerceIn(3, 12) }
                val remCols = (12 - usedCols).coerceAtLeast(0)
                Row(
                    modifier = Modifier.fillMaxWidth().height(rowHeight),
                    horizontalArrangement = Arrangement.spacedBy(if (isTabletLayout) 8.dp else 6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    rowItems.forEach { item ->
                        key(item.id) {
                            val isHeld = draggingId == item.id
                            // Held but not yet moved shows a slightly enlarged card. Once moved,
                            // the slot shows a drop placeholder while the floating copy follows
                            // the finger.
                            val isActivelyDragged = isHeld && hasDraggedPastThreshold
                            val spec = remember(item.id, tel, usePsi, useKmh) { FrontGaugeCatalog.buildSpec(item.id, tel, usePsi, useKmh) }
                            Box(
                                modifier = Modifier
                                    .weight(item.width.spanCols.toFloat())
                                    .fillMaxHeight()
                                    .onGloballyPositioned { coords ->
                                        boardCoords?.let { board -> slotBounds[item.id] = board.localBoundingBoxOf(coords) }
                                    }
                            ) {
                                if (isActivelyDragged) {
                                    Box(Modifier.fillMaxSize().background(GaugeUnifiedTitleColor.copy(0.08f), RoundedCornerShape(14.dp)).border(1.5.dp, GaugeUnifiedTitleColor.copy(0.7f), RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
                                        Text("DROP HERE", color = GaugeUnifiedTitleColor, fontSize = 11.sp, fontWeight = FontWeight.Black)
                                    }
                                } else {
                                    Box(Modifier.fillMaxSize().graphicsLayer { val s = if (isHeld) 1.03f else 1f; scaleX = s; scaleY = s }) {
                                        UnifiedGaugeCard(spec, item, fontBoost, if (isHeld) WarningAmber else null, modifier = Modifier.fillMaxSize())
                                        if (editMode || isHeld) {
                                            Surface(Modifier.align(Alignment.TopEnd).padding(4.dp), RoundedCornerShape(6.dp), if (isHeld) WarningAmber else Color(0xCC0F172A), border = BorderStroke(1.dp, if (isHeld) WarningAmber else GaugeUnifiedTitleColor.copy(0.6f))) {
                                                Row(Modifier.padding(5.dp, 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                                                    AppIcon(AppIcons.Move, null, Modifier.size(10.dp), if (isHeld) Color.Black else GaugeUnifiedTitleColor)
                                                    Text(if (isHeld) "DRAG / EDIT" else "${item.style.shortBadge}·${item.width.shortBadge}·${item.height.shortBadge}", color = if (isHeld) Color.Black else Color.White, fontSize = 8.sp, fontWeight = FontWeight.Black)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (remCols > 0) Spacer(Modifier.weight(remCols.toFloat()))
                }
            }
        }

        // Floating copy of the dragged gauge that follows the finger.
        val activeDragId = draggingId
        // A zero width means no slot size was captured, so nothing is drawn.
        if (activeDragId != null && hasDraggedPastThreshold && draggedCardSize.width > 0) {
            val cfg = workingItems.find { it.id == activeDragId }
            if (cfg != null) {
                val spec = FrontGaugeCatalog.buildSpec(cfg.id, tel, usePsi, useKmh)
                val wDp = with(density) { draggedCardSize.width.toDp() }
                val hDp = with(density) { draggedCardSize.height.toDp() }
                Box(
                    modifier = Modifier.zIndex(25f)
                        .offset { IntOffset((dragPointerPos.x - dragGrabOffset.x).roundToInt(), (dragPointerPos.y - dragGrabOffset.y).roundToInt()) }
                        .size(wDp, hDp)
                        .graphicsLayer { scaleX = 1.04f; scaleY = 1.04f }
                ) {
                    UnifiedGaugeCard(spec, cfg, fontBoost, GaugeUnifiedTitleColor, modifier = Modifier.fillMaxSize().alpha(0.95f))
                }
            }
        }
    }

    val activeMenuItem = menuTargetId?.let { workingItems.firstOrNull { it2 -> it2.id == menuTargetId } }
    if (activeMenuItem != null) {
        val idx = workingItems.indexOfFirst { it.id == activeMenuItem.id }
        GaugeCustomizeDialog(
            activeMenuItem, FrontGaugeCatalog.titleFor(activeMenuItem.id, tel),
            idx > 0, idx in 0 until workingItems.lastIndex,
            { updated ->
                val newItems = workingItems.map { if (it.id == activeMenuItem.id) updated else it }
                workingItems = newItems
                onItemsChanged(newItems)
            },
            { dir ->
                val from = workingItems.indexOfFirst { it.id == activeMenuItem.id }
                val to = from + dir
                // Moves that would leave the list, such as the first gauge moving earlier, are
                // ignored.
                if (from >= 0 && to in workingItems.indices) {
                    val newItems = workingItems.toMutableList().apply { add(to, removeAt(from)) }
                    workingItems = newItems
                    onItemsChanged(newItems)
                }
            },
            {
                val newItems = workingItems.filterNot { it.id == activeMenuItem.id }
                workingItems = newItems
                onItemsChanged(newItems)
                // The gauge is gone, so the menu closes together with it.
                menuTargetId = null
            },
            { menuTargetId = null }
        )
    }
}
