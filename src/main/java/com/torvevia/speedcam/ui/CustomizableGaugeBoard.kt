/*
 * Draws a dashboard of live gauge cards in rows that share twelve columns, together with the
 * dialogs that add gauges and change a single gauge, and the Canvas drawings of the dial, the bar
 * and the sparkline. The public board copies the caller's list into a working list and records
 * each card's board-relative rectangle in a snapshot map. One pointer loop reads that map to
 * classify each press as a tap, a long press or a drag. A drag reorders the working list live and
 * reports the final order on release, while a tap or hold sets a menu id that opens the customize
 * dialog, whose callbacks replace, move or remove the item and report the new list. The cards
 * animate their clamped progress and pass it to the drawing code, which marks the min, average and
 * max positions with the shared highlight colours.
 */
package com.torvevia.speedcam.ui

import android.os.SystemClock
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.torvevia.speedcam.data.FrontGaugeCatalog
import com.torvevia.speedcam.data.FrontGaugeConfig
import com.torvevia.speedcam.data.GaugeCardHeight
import com.torvevia.speedcam.data.GaugeCardWidth
import com.torvevia.speedcam.data.GaugeDefinition
import com.torvevia.speedcam.data.GaugeDisplayStyle
import com.torvevia.speedcam.data.GaugeRenderSpec
import com.torvevia.speedcam.data.GaugeTextScale
import com.torvevia.speedcam.data.VehicleTelemetry
import com.torvevia.speedcam.ui.theme.SafeGreen
import com.torvevia.speedcam.ui.theme.WarningAmber
import com.torvevia.speedcam.ui.theme.alertRed
import com.torvevia.speedcam.ui.theme.safeGreen
import com.torvevia.speedcam.ui.theme.warningAmber
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Accent for titles, selected chips and borders, the drop placeholder and the border of the
 * floating copy.
 */
val GaugeUnifiedTitleColor = Color(0xFF00E5FF)
/**
 * The Min, Avg and Max colours are shared by the dial, the bar, the sparkline and the pill row, so
 * each marker has the same colour in every style.
 */
val MinHighlightColor = Color(0xFF38BDF8)
val AvgHighlightColor = Color(0xFFE2E8F0)
val MaxHighlightColor = Color(0xFFFFD600)
val CoolantColdBlue = Color(0xFF29B6F6)
/**
 * Background of every card, chip and pill that is not selected.
 */
val DarkGaugeCardBg = Color(0xFF070C15)

/**
 * Public board that shows items as packed rows of cards and handles taps, long presses and drag
 * reordering through one pointer loop. While nothing is being dragged, items is the source of
 * truth. During a drag the board shows its own working order and reports it through onItemsChanged
 * only on release. onGaugeTap is used only outside edit mode, and onRequestAddGauge only when the
 * list is empty.
 */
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
    // The haptic handle and density are captured once and used inside the pointer loop, which
    // never restarts.
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    // Local copy of the list, so that swaps during a drag show at once without waiting for the
    // caller to send a new list back.
    var workingItems by remember { mutableStateOf(items) }
    // Id of the card held by the pointer, or null when idle. Besides driving the visuals, it keys
    // the LaunchedEffect below, so a new items value that arrives mid-drag cannot overwrite the
    // order being dragged.
    var draggingId by remember { mutableStateOf<String?>(null) }
    // Last pointer position in board coordinates. It is read only inside the offset lambda of the
    // floating copy.
    var dragPointerPos by remember { mutableStateOf(Offset.Zero) }
    // Pointer position minus the slot's top-left corner at pickup, so the floating copy keeps the
    // grabbed point under the finger. For example, a press at (130,60) on a slot starting at
    // (100,40) gives (30,20), and a pointer later at (200,90) draws the copy at (170,70).
    var dragGrabOffset by remember { mutableStateOf(Offset.Zero) }
    // Slot size in pixels at pickup, used to size the floating copy. A width of 0 suppresses the
    // copy.
    var draggedCardSize by remember { mutableStateOf(IntSize.Zero) }
    // Stays false until the pointer has moved more than 8dp from the down point. Until then no
    // swaps happen, and a release opens the menu instead of committing an order.
    var hasDraggedPastThreshold by remember { mutableStateOf(false) }
    // Slot most recently swapped with. It makes one entry into a slot produce one swap, and it is
    // cleared when the pointer is over no other slot.
    var lastSwapTargetId by remember { mutableStateOf<String?>(null) }
    // Id of the gauge whose customize dialog is open, or null.
    var menuTargetId by remember { mutableStateOf<String?>(null) }

    // Take over the caller's list whenever no drag is in progress.
    LaunchedEffect(items, draggingId) { if (draggingId == null) workingItems = items }

    // Board coordinates that every slot converts its own coordinates against. No bounds are
    // recorded until the board has been positioned.
    var boardCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Slot rectangles of each gauge, relative to the board.
    val slotBounds = remember { mutableStateMapOf<String, Rect>() }
    // Runs again for each new working list. It exists only for its side effect on slotBounds.
    DisposableEffect(workingItems) {
        // Drop bounds of gauges that are no longer on the board.
        val ids = workingItems.map { it.id }.toSet()
        // Removing keys through the keys view of the snapshot map drops stale rectangles, so the
        // hit-tests in the gesture loop find no rectangle for a gauge that is gone.
        slotBounds.keys.retainAll(ids)
        // Nothing to undo when the effect leaves or restarts.
        onDispose { }
    }
    // The pointerInput block below is started once with a Unit key and keeps its closure. Reading
    // the list, the callbacks and the edit flag through these updated-state holders gives it the
    // latest values without restarting the gesture.
    val currentWorkingItems by rememberUpdatedState(workingItems)
    val currentOnItemsChanged by rememberUpdatedState(onItemsChanged)
    val currentOnGaugeTap by rememberUpdatedState(onGaugeTap)
    val currentEditMode by rememberUpdatedState(editMode)

    // Groups the working list into the rows rendered below. It is recomputed only when
    // workingItems changes, not for telemetry updates.
    val rows = remember(workingItems) { FrontGaugeCatalog.packRows(workingItems) }

    // An empty list shows a single tappable placeholder and returns early. No pointer loop or slot
    // bounds are set up until items are present.
    if (workingItems.isEmpty()) {
        // The whole placeholder is clickable. When onRequestAddGauge is null, the click does
        // nothing.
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

    // Multiplies every card's text scale on tablets. With a text-scale factor of 1 and the default
    // boost, text is 18% larger. Phones use 1.
    val fontBoost = if (isTabletLayout) tabletFontBoost else 1f

    Box(
        modifier = modifier
            .fillMaxWidth()
            .onGloballyPositioned { boardCoords = it }
            .pointerInput(Unit) {
                // Stable key: the gesture reads everything through state, so it never restarts.
                awaitPointerEventScope {
                    // 8dp in pixels, computed once for the lifetime of the loop. At a density of
                    // 2.75 it is 22px.
                    val dragStartPx = with(density) { 8.dp.toPx() }
                    // Each pass handles one complete gesture, from the first down to the release
                    // or cancel.
                    while (true) {
                        // Also accepts a down that a child has already consumed.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // Finds the slot under the down point. Presses in the gaps between cards
                        // or on the row spacer restart the loop without any effect.
                        val touched = slotBounds.entries.firstOrNull { it.value.contains(down.position) } ?: continue
                        val touchedId = touched.key
                        // The rectangle at press time is the source of the grab offset and the
                        // floating copy's size.
                        val touchedRect = touched.value
                        // Lifted or moved away before the long-press timeout: a tap, or a scroll left alone.
                        val early = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                            var change = down
                            // The inner loop ends with the last change it saw. A moved-away change
                            // is still pressed, and a lifted one is not.
                            while (change.pressed && (change.position - down.position).getDistance() <= viewConfiguration.touchSlop) {
                                change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            }
                            change
                        }
                        // A non-null result means there was no long press. The events are left
                        // unconsumed, so an enclosing scroll can still use a moved press.
                        if (early != null) {
                            // Only a lift counts as a tap. A press that slid past the slop does
                            // nothing here.
                            if (!early.pressed) {
                                // The lookup goes through currentWorkingItems so the tap reports
                                // the latest config for that id, and it skips an id removed since
                                // the press.
                                val tappedItem = currentWorkingItems.firstOrNull { it.id == touchedId }
                                if (tappedItem != null) {
                                    // In edit mode a tap opens the customize dialog. Otherwise it
                                    // reports the gauge to onGaugeTap, if one is set.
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
                        dragGrabOffset = down.position - touchedRect.topLeft
                        // Rounded to whole pixels. For example, a slot 161.6 × 120.4 px gives 162
                        // × 120.
                        draggedCardSize = IntSize(touchedRect.width.roundToInt(), touchedRect.height.roundToInt())
                        // Drag loop. It ends when the pointer lifts or no longer appears in the
                        // event.
                        while (true) {
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break
                            // Consuming each move keeps parents such as a scroll container from
                            // acting while a card is being dragged.
                            change.consume()
                            dragPointerPos = change.position
                            // Once the 8dp threshold is crossed, the latch stays set for the rest
                            // of the drag. Before that, moves only update the pointer position.
                            if (!hasDraggedPastThreshold) {
                                if ((change.position - down.position).getDistance() <= dragStartPx) continue
                                hasDraggedPastThreshold = true
                            }
                            // Swap with the slot under the finger once per entered target.
                            val targetId = slotBounds.entries
                                .firstOrNull { it.key != touchedId && it.value.contains(change.position) }?.key
                            // A pointer over no other slot clears lastSwapTargetId, so leaving a
                            // slot and coming back to it later swaps again. Staying over the slot
                            // just swapped with does nothing. This matters because after the
                            // reflow the same slot can still lie under the finger.
                            if (targetId == null || targetId == lastSwapTargetId) {
                                if (targetId == null) lastSwapTargetId = null
                                continue
                            }
                            // Indices are looked up in the current working list, because earlier
                            // swaps in this drag have already moved items.
                            val from = workingItems.indexOfFirst { it.id == touchedId }
                            val to = workingItems.indexOfFirst { it.id == targetId }
                            // Skips the move when either id is missing, for example after the list
                            // changed under the drag.
                            if (from >= 0 && to >= 0) {
                                // This is a move, not a swap: the dragged item takes the target's
                                // index and the items between shift by one. For example, in
                                // [A,B,C,D], dragging A onto C gives [B,C,A,D], and dragging D
                                // onto B gives [A,D,B,C].
                                workingItems = workingItems.toMutableList().apply { add(to, removeAt(from)) }
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            }
                            // Recorded even when the move was skipped, so the same target is not
                            // tried again until the pointer leaves it.
                            lastSwapTargetId = targetId
                        }
                        // The moved flag is read before the reset so the commit decision survives.
                        // Clearing draggingId also lets the LaunchedEffect copy items back into
                        // the working list, so after a drop the board shows whatever list the
                        // caller passes back.
                        val moved = hasDraggedPastThreshold
                        draggingId = null
                        hasDraggedPastThreshold = false
                        lastSwapTargetId = null
                        // A drop commits the new order; a hold without moving opens the menu.
                        if (moved) currentOnItemsChanged(workingItems) else menuTargetId = touchedId
                    }
                }
            }
    ) {
        // Vertical stack of the packed rows, with tighter spacing on phones.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(if (isTabletLayout) 8.dp else 6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            rows.forEach { rowItems ->
                val tallestItemDp = rowItems.maxOf { it.height.heightDp }
                // Tablets scale the row by 1.14 and round. For example, a tallest card of 120dp
                // gives a 137dp row.
                val rowHeightDp = if (isTabletLayout) (tallestItemDp * 1.14f).roundToInt() else tallestItemDp
                val rowHeight = rowHeightDp.dp
                // The clamp to 3..12 applies only to this count. The card weights below use the
                // raw spanCols.
                val usedCols = rowItems.sumOf { it.width.spanCols.coerceIn(3, 12) }
                // Columns left unfilled become a trailing spacer, so cards keep their share of
                // twelve columns. For example, spans of 4 and 3 use 7 and leave a spacer with
                // weight 5. An overfull row gets no spacer.
                val remCols = (12 - usedCols).coerceAtLeast(0)
                Row(
                    modifier = Modifier.fillMaxWidth().height(rowHeight),
                    horizontalArrangement = Arrangement.spacedBy(if (isTabletLayout) 8.dp else 6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    rowItems.forEach { item ->
                        key(item.id) {
                            // Held but not yet moved, the card draws scaled with the amber badge.
                            // Once it has moved, the slot shows a drop placeholder while the
                            // floating copy follows the finger.
                            val isHeld = draggingId == item.id
                            val isActivelyDragged = isHeld && hasDraggedPastThreshold
                            // Rebuilt only when the id, the telemetry value or a unit flag
                            // changes. remember compares keys with equals.
                            val spec = remember(item.id, tel, usePsi, useKmh) { FrontGaugeCatalog.buildSpec(item.id, tel, usePsi, useKmh) }
                            // The slot Box reports its rectangle in board space on every layout.
                            // This single source feeds both the tap and the swap hit-tests,
                            // including while the slot shows the placeholder.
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
                                    // graphicsLayer scaling changes only the drawing, not the
                                    // layout size. The slot rectangle recorded above therefore
                                    // stays the unscaled one.
                                    Box(Modifier.fillMaxSize().graphicsLayer { val s = if (isHeld) 1.03f else 1f; scaleX = s; scaleY = s }) {
                                        UnifiedGaugeCard(spec, item, fontBoost, if (isHeld) WarningAmber else null, modifier = Modifier.fillMaxSize())
                                        // The badge shows in edit mode, or on a held card in
                                        // either mode.
                                        if (editMode || isHeld) {
                                            Surface(Modifier.align(Alignment.TopEnd).padding(4.dp), RoundedCornerShape(6.dp), if (isHeld) WarningAmber else Color(0xCC0F172A), border = BorderStroke(1.dp, if (isHeld) WarningAmber else GaugeUnifiedTitleColor.copy(0.6f))) {
                                                Row(Modifier.padding(5.dp, 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                                                    AppIcon(AppIcons.Move, null, Modifier.size(10.dp), if (isHeld) Color.Black else GaugeUnifiedTitleColor)
                                                    // Outside a hold, the badge shows the short badges
                                                    // of the style, width and height joined by a middle
                                                    // dot.
                                                    Text(if (isHeld) "DRAG / EDIT" else "${item.style.shortBadge}·${item.width.shortBadge}·${item.height.shortBadge}", color = if (isHeld) Color.Black else Color.White, fontSize = 8.sp, fontWeight = FontWeight.Black)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Filler for the unused columns, so the cards do not stretch across the full
                    // width.
                    if (remCols > 0) Spacer(Modifier.weight(remCols.toFloat()))
                }
            }
        }

        // Floating copy of the dragged gauge that follows the finger.
        val activeDragId = draggingId
        // The copy appears only after the drag threshold is crossed and a non-zero size was
        // measured at pickup.
        if (activeDragId != null && hasDraggedPastThreshold && draggedCardSize.width > 0) {
            // The lookup is in the current working order. An id that has disappeared draws
            // nothing.
            val cfg = workingItems.find { it.id == activeDragId }
            if (cfg != null) {
                // Built on every recomposition without remember, so the copy shows live values
                // during the drag.
                val spec = FrontGaugeCatalog.buildSpec(cfg.id, tel, usePsi, useKmh)
                // Converts the pixel size captured at pickup back to dp for Modifier.size.
                val wDp = with(density) { draggedCardSize.width.toDp() }
                val hDp = with(density) { draggedCardSize.height.toDp() }
                // zIndex 25 puts the copy above the rows. The offset lambda reads dragPointerPos
                // during placement, so each pointer move only re-places the copy instead of
                // recomposing the board.
                Box(
                    modifier = Modifier.zIndex(25f)
                        .offset { IntOffset((dragPointerPos.x - dragGrabOffset.x).roundToInt(), (dragPointerPos.y - dragGrabOffset.y).roundToInt()) }
                        .size(wDp, hDp)
                        .graphicsLayer { scaleX = 1.04f; scaleY = 1.04f }
                ) {
                    // The accent border marks the copy, and its 95% alpha lets the placeholder
                    // show faintly underneath.
                    UnifiedGaugeCard(spec, cfg, fontBoost, GaugeUnifiedTitleColor, modifier = Modifier.fillMaxSize().alpha(0.95f))
                }
            }
        }
    }

    // Resolves the menu id against the current working list. If that gauge has been removed, no
    // dialog is shown.
    val activeMenuItem = menuTargetId?.let { workingItems.firstOrNull { item -> item.id == menuTargetId } }
    if (activeMenuItem != null) {
        // The position flags come from the index. With 4 items, index 0 disables Earlier and index
        // 3 disables Later. An index of -1 disables both, because -1 is outside 0 until lastIndex.
        val idx = workingItems.indexOfFirst { it.id == activeMenuItem.id }
        // Positional arguments, in order: item, title, canMoveEarlier, canMoveLater, onUpdateItem,
        // onMoveDelta, onRemove, onDismiss.
        GaugeCustomizeDialog(
            activeMenuItem, FrontGaugeCatalog.titleFor(activeMenuItem.id, tel),
            idx > 0, idx in 0 until workingItems.lastIndex,
            { updated ->
                val newItems = workingItems.map { if (it.id == activeMenuItem.id) updated else it }
                // The local list is updated as well as the caller's, so the dialog and cards
                // reflect the edit before the caller sends items back.
                workingItems = newItems
                onItemsChanged(newItems)
            },
            { dir ->
                val from = workingItems.indexOfFirst { it.id == activeMenuItem.id }
                // dir is -1 or 1 from the dialog's buttons. For example, [A,B,C] with B and dir 1
                // gives from 1, to 2 and the result [A,C,B].
                val to = from + dir
                // The guard ignores a move past either end, or a move of an id that is no longer
                // present.
                if (from >= 0 && to in workingItems.indices) {
                    val newItems = workingItems.toMutableList().apply { add(to, removeAt(from)) }
                    workingItems = newItems
                    onItemsChanged(newItems)
                }
            },
            {
                // Removes every entry with this id, then closes the dialog by clearing
                // menuTargetId.
                val newItems = workingItems.filterNot { it.id == activeMenuItem.id }
                workingItems = newItems
                onItemsChanged(newItems)
                menuTargetId = null
            },
            { menuTargetId = null }
        )
    }
}

/**
 * Gauge board with an edit mode in which gauges can be reordered, replaced and removed.
 * Every change to the item list is reported through [onItemsChanged].
 */
@Composable
private fun CustomizableGaugeBoard(
    items: List<FrontGaugeConfig>,
    isEditMode: Boolean,
    expandedGauge: String?,
    backgroundColor: Color,
    customLabels: Map<String, String>,
    onGaugeTap: (FrontGaugeConfig) -> Unit,
    onActivateWarning: () -> Unit,
    onItemsChanged: (List<FrontGaugeConfig>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Seeded from items once. remember has no key, so later items values do not reach this copy.
    var workingItems by remember { mutableStateOf(items) }

    /** Id of the gauge currently being dragged, or null when idle. */
    var draggingId by remember { mutableStateOf<String?>(null) }

    // Last pointer position in board space, read together with dragGrabOffset to place the dragged
    // card.
    var dragPointerPos by remember { mutableStateOf(Offset.Zero) }

    // Pointer minus the grabbed slot's top-left corner, captured at pickup.
    var dragGrabOffset by remember { mutableStateOf(Offset.Zero) }

    /** Measured size of the grabbed card. */
    var draggedCardSize by remember { mutableStateOf(IntSize.Zero) }

    // Latches true once the pointer passes the drag threshold. Until then no swaps happen, and a
    // release opens the menu.
    var hasDraggedPastThreshold by remember { mutableStateOf(false) }

    // Target of the last swap, so that one entry into a slot gives one swap.
    var lastSwapTargetId by remember { mutableStateOf<String?>(null) }

    /** Id of the gauge whose menu is open, or null. */
    var menuTargetId by remember { mutableStateOf<String?>(null) }

    /** Board-space bounds of each gauge, keyed by item id. */
    val slotBounds = remember { mutableStateMapOf<String, Rect>() }

    /** The board's own coordinates. */
    var boardCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Updated-state holders give long-lived gesture code the latest list, callbacks and edit flag
    // without restarting it.
    val currentWorkingItems by rememberUpdatedState(workingItems)
    val currentOnItemsChanged by rememberUpdatedState(onItemsChanged)
    val currentOnGaugeTap by rememberUpdatedState(onGaugeTap)
    val currentEditMode by rememberUpdatedState(isEditMode)

    /**
     * Records a gauge's current bounds in board space. Keyed by [FrontGaugeConfig.id] rather than
     * positional index, so a reordered gauge keeps its bounds under its own key.
     */
    fun updateSlotBounds(item: FrontGaugeConfig, coords: LayoutCoordinates) {
        // Returns early until the board itself has been positioned.
        val root = boardCoords ?: return
        // Skips coordinates that are no longer attached to the layout, such as a card leaving
        // composition.
        if (!root.isAttached || !coords.isAttached) return
        // Passing false for clipBounds records the card's full rectangle, even when a parent clips
        // part of it.
        slotBounds[item.id] = root.localBoundingBoxOf(coords, false)
    }

    // Drop slotBounds records for gauges that no longer exist.
    DisposableEffect(workingItems) {
        // Builds a HashSet so each retainAll membership check is constant time.
        val valid = workingItems.mapTo(HashSet()) { it.id }
        slotBounds.keys.retainAll(valid)
        onDispose { }
    }

    /**
     * Replaces the gauge with [activeMenuItem]'s id by [updatedItem] and notifies the parent.
     */
    fun replaceItem(activeMenuItem: FrontGaugeConfig, updatedItem: FrontGaugeConfig) {
        // Replaces by id and keeps the position, then reports the new list.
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
        // Clamps the target into range. For example, with 3 items, curIdx 2 and delta 1, the
        // target 3 is clamped to 2, which equals curIdx, so nothing happens.
        val targetIdx = (curIdx + delta).coerceIn(0, workingItems.lastIndex)
        // Also returns for an item that is not in the list (curIdx -1).
        if (curIdx < 0 || targetIdx == curIdx) return
        val mutable = workingItems.toMutableList()
        // Remove then insert moves the item and shifts its neighbour. For example, [A,B,C] with B
        // and delta -1 gives [B,A,C].
        val moved = mutable.removeAt(curIdx)
        mutable.add(targetIdx, moved)
        workingItems = mutable
        onItemsChanged(mutable)
    }

    /**
     * Removes [activeMenuItem], notifies the parent and closes the menu.
     */
    fun removeItem(activeMenuItem: FrontGaugeConfig) {
        // Drops every entry with this id, then clears menuTargetId so the menu closes.
        val removed = workingItems.filter { it.id != activeMenuItem.id }
        workingItems = removed
        onItemsChanged(removed)
        menuTargetId = null
    }

}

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
    // One pass per gesture. Every path back to the top clears or leaves the shared state idle.
    while (true) {
        // Accepts a down even when a child has already consumed it.
        val down = awaitFirstDown(requireUnconsumed = false)
        val pointerDownPos = down.position
        // Only a press inside a recorded slot starts a gesture. Presses elsewhere are ignored.
        val hitEntry =
            slotBounds.entries.firstOrNull { (_, rect) -> rect.contains(pointerDownPos) }
        val targetId = hitEntry?.key ?: continue
        // Reads the rectangle by key again. A key removed in between restarts the loop.
        val slotRect = slotBounds[targetId] ?: continue
        val gestureId = down.id
        val touchSlop = viewConfiguration.touchSlop
        // In edit mode the press turns into a drag after a short 150 ms. Outside edit mode it uses
        // the platform's long-press timeout.
        val effectiveTimeout =
            if (currentEditMode.value) 150L
            else viewConfiguration.longPressTimeoutMillis
        // The deadline is absolute and based on uptime. Each wait below gets only the time left:
        // with a 150 ms timeout and a first event after 40 ms, the next wait is 110 ms.
        val downTime = SystemClock.uptimeMillis()
        val deadline = downTime + effectiveTimeout

        // Both flags false after the loop means a long press, or an edit-mode move past the slop.
        // Either case leads to the drag below.
        var cancelled = false
        var released = false
        while (true) {
            val remaining = deadline - SystemClock.uptimeMillis()
            if (remaining <= 0) break
            // A timeout with the finger still down breaks the loop with both flags false, which is
            // the long-press case.
            val outcome = withTimeoutOrNull(remaining) { awaitPointerEvent() } ?: break
            // Skips events that do not include this pointer.
            val change = outcome.changes.firstOrNull { it.id == gestureId } ?: continue
            if (!change.pressed) {
                released = true
                break
            }
            val dragDistance = (change.position - pointerDownPos).getDistance()
            // Past the slop, outside edit mode, the press is abandoned without consuming, so a
            // scroll can take it. In edit mode the move is consumed and the drag starts at once.
            if (dragDistance > touchSlop) {
                if (!currentEditMode.value) {
                    cancelled = true
                    break
                }
                change.consume()
                break
            }
        }
        // A cancelled press reports nothing and waits for the next down.
        if (cancelled) continue

        // A lift before the deadline is a tap. Outside edit mode it reports the latest config for
        // the id, and in edit mode it opens the menu.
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
        dragGrabOffset.value = pointerDownPos - slotRect.topLeft
        // toInt truncates. For example, 120.7 × 80.3 px gives 120 × 80.
        draggedCardSize.value = IntSize(slotRect.width.toInt(), slotRect.height.toInt())
        hasDraggedPastThreshold.value = false
        lastSwapTargetId.value = null

        // 10dp in pixels. At a density of 3 that is 30px.
        val dragThresholdPx = with(density) { 10.dp.toPx() }
        // Swaps build on this local list, so successive swaps in one drag stack even before a
        // recomposition has refreshed currentWorkingItems.
        var currentWorkingList = currentWorkingItems.value
        while (true) {
            val dragEvent = awaitPointerEvent()
            // A pointer missing from the event ends the drag as if it were a release.
            val change = dragEvent.changes.firstOrNull { it.id == gestureId } ?: break
            // The final lift is consumed too, so no parent treats it as a click.
            if (!change.pressed) {
                change.consume()
                break
            }
            change.consume()
            dragPointerPos.value = change.position

            // The latch is one-way. After it is set, moving back inside the threshold still allows
            // swaps.
            if (!hasDraggedPastThreshold.value &&
                (change.position - pointerDownPos).getDistance() > dragThresholdPx
            ) {
                hasDraggedPastThreshold.value = true
            }
            if (!hasDraggedPastThreshold.value) continue

            // Hit-test with the centre of the dragged card, not the raw pointer position.
            val cardTopLeft = dragPointerPos.value - dragGrabOffset.value
            val cardSize = draggedCardSize.value
            // Example: a grab offset of (30,20), a pointer at (200,90) and a card of 160×100 give
            // a top-left of (170,70) and a centre of (250,120).
            val dragCenter = Offset(
                cardTopLeft.x + cardSize.width / 2f,
                cardTopLeft.y + cardSize.height / 2f,
            )
            // Excludes the dragged card's own slot, so its placeholder never counts as a target.
            val hitTarget =
                slotBounds.entries.firstOrNull { (id, rect) ->
                    id != targetId && rect.contains(dragCenter)
                }
            // Leaving every other slot clears the last target, so re-entering the same slot swaps
            // again.
            if (hitTarget == null) {
                lastSwapTargetId.value = null
                continue
            }
            // Still over the slot just swapped with: skip. Otherwise the reflowed layout could
            // trigger repeated swaps.
            if (hitTarget.key == lastSwapTargetId.value) continue
            val currentIndex = currentWorkingList.indexOfFirst { it.id == targetId }
            val newIndex = currentWorkingList.indexOfFirst { it.id == hitTarget.key }
            // Skips ids that are missing from the local list.
            if (currentIndex < 0 || newIndex < 0 || currentIndex == newIndex) continue
            // Recorded before the move so that later events over the same slot are ignored.
            lastSwapTargetId.value = hitTarget.key
            val swapped = currentWorkingList.toMutableList()
            // Remove then insert: in [A,B,C,D], dragging A onto C gives [B,C,A,D].
            val moved = swapped.removeAt(currentIndex)
            swapped.add(newIndex, moved)
            currentWorkingList = swapped
            // Publishing the new order recomposes the rows. The slot bounds then move to the new
            // layout on the next pass.
            workingItems.value = currentWorkingList
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }

        // Both values are read before the reset. finalItems is the last published order, or the
        // list before the drag if no swap happened.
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

/** Waits for the next pointer event; used as a block for withTimeoutOrNull in the gauge board's gesture handling. */
internal val awaitNextPointerEvent: suspend AwaitPointerEventScope.() -> PointerEvent = {
    awaitPointerEvent()
}

/**
 * Disposable effect result that does nothing on dispose.
 */
internal class GaugeBoardDisposeResult : DisposableEffectResult {
  override fun dispose() {
  }
}

/**
 * Function object that maps any item to null. Its Nothing? return type allows no other result.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

/**
 * Adapts a per-item key function to an index-based lookup over items.
 */
private class ItemKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * The index must lie in items.indices. List.get throws IndexOutOfBoundsException otherwise.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

/**
 * Adapts a per-item content-type function to an index-based lookup over items.
 */
private class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * The index must lie in items.indices, as in ItemKeyLookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

// Dialog that lets the user pick gauges by category and add or remove them.
@Composable
fun AddGaugesDialog(
    title: String,
    currentItems: List<FrontGaugeConfig>,
    tel: VehicleTelemetry,
    usePsi: Boolean,
    useKmh: Boolean = false,
    defaultAddHeight: GaugeCardHeight = GaugeCardHeight.STANDARD,
    onUpdateItems: (List<FrontGaugeConfig>) -> Unit,
    onResetDefaults: () -> Unit,
    onDismiss: () -> Unit
) {
    // The theme's colour scheme, read once for the secondary texts and passed into each row.
    val scheme = MaterialTheme.colorScheme
    // A new list is built on every recomposition. remember compares keys with equals, and List
    // equality is by elements in order, so a new list with the same keys counts as unchanged.
    val customPidKeys = tel.customPids.keys.toList()
    // Rebuilt only when the set of custom PID keys changes
    val definitions = remember(customPidKeys) { FrontGaugeCatalog.availableDefinitions(tel) }
    // "All" comes first, then each category once, in the order of first appearance. For example,
    // categories Engine, Fuel, Engine give [All, Engine, Fuel].
    val categories = remember(definitions) { listOf("All") + definitions.map { it.category }.distinct() }
    // The chosen category survives recomposition. If it names a category that no longer exists,
    // the filter below shows nothing.
    var selectedCategory by remember { mutableStateOf("All") }

    // Selected IDs as a set for constant-time membership checks
    val selectedIds = remember(currentItems) { currentItems.map { it.id }.toHashSet() }
    // The dialog container uses the theme surface colour.
    val dialogColor = scheme.surface

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onDismiss) { Text("Done") } },
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        title,
                        color = GaugeUnifiedTitleColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black
                    )
                    // The count comes from currentItems, so it changes only when the caller passes
                    // a new list.
                    Text(
                        "${currentItems.size} active • tap to add/remove",
                        color = scheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }
                // Reset only calls onResetDefaults. The new list has to arrive back through
                // currentItems.
                TextButton(onClick = onResetDefaults) { Text("Reset") }
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The first four categories fill the first chip row. For example, six
                    // categories give rows of 4 and 2.
                    categories.take(4).forEach { category ->
                        val active = selectedCategory == category
                        Surface(
                            onClick = { selectedCategory = category },
                            shape = RoundedCornerShape(6.dp),
                            color = if (active) GaugeUnifiedTitleColor.copy(alpha = 0.2f) else DarkGaugeCardBg,
                            border = BorderStroke(
                                1.dp,
                                if (active) GaugeUnifiedTitleColor else Color(0xFF334155)
                            )
                        ) {
                            // Constructs the label and invokes it at once through its composable
                            // invoke operator.
                            GaugeCategoryTitle1(active, category)()
                        }
                    }
                }
                // A second chip row appears only when there are more than four categories.
                if (categories.size > 4) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        categories.drop(4).forEach { category ->
                            val active = selectedCategory == category
                            Surface(
                                onClick = { selectedCategory = category },
                                shape = RoundedCornerShape(6.dp),
                                color = if (active) GaugeUnifiedTitleColor.copy(alpha = 0.2f) else DarkGaugeCardBg,
                                border = BorderStroke(
                                    1.dp,
                                    if (active) GaugeUnifiedTitleColor else Color(0xFF334155)
                                )
                            ) {
                                // Same construct-and-invoke pattern as the first row.
                                GaugeCategoryTitle2(active, category)()
                            }
                        }
                    }
                }
                // Inside the 420dp height cap, weight(1f, fill = false) lets the list take only
                // the space left over and shrink below it, scrolling when the entries do not fit.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // "All" bypasses the category filter. Otherwise only exact category matches
                    // are listed.
                    definitions
                        .filter { selectedCategory == "All" || it.category == selectedCategory }
                        .forEach { definition ->
                            val selected = definition.id in selectedIds
                            // The spec is rebuilt on every recomposition for each visible entry,
                            // so the live values and units reflect the current unit flags.
                            val spec = FrontGaugeCatalog.buildSpec(definition.id, tel, usePsi, useKmh)
                            // Selected entries get a faint green background and a green border.
                            val cardBg = if (selected) SafeGreen.copy(alpha = 0.14f) else DarkGaugeCardBg
                            // Tapping toggles the gauge. Removing drops every entry with that id.
                            // Adding appends one entry at the end with MEDIUM width and
                            // defaultAddHeight. Both build on currentItems, so the next toggle is
                            // correct only once the caller has passed the updated list back.
                            Surface(
                                onClick = {
                                    val updated = if (selected) {
                                        currentItems.filterNot { it.id == definition.id }
                                    } else {
                                        currentItems + FrontGaugeConfig(
                                            definition.id,
                                            GaugeCardWidth.MEDIUM,
                                            defaultAddHeight
                                        )
                                    }
                                    onUpdateItems(updated)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(9.dp),
                                color = cardBg,
                                border = BorderStroke(1.dp, if (selected) SafeGreen else Color(0xFF1E293B))
                            ) {
                                // The row receives the freshly built spec, so it shows live
                                // values.
                                AddGaugeRowContent(definition, selected, scheme, spec)
                            }
                        }
                }
            }
        },
        containerColor = dialogColor
    )
}

/**
 * Category label where active changes only the text color, from a fixed grey to
 * GaugeUnifiedTitleColor.
 */
internal class GaugeCategoryTitle1(
    val active: Boolean,
    val cat: String,
) {
    /**
     * The composable invoke operator lets an instance be called like a function inside the chip.
     */
    @Composable
    operator fun invoke() {
        Text(
            text = cat,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 4.dp),
            color = if (active) GaugeUnifiedTitleColor else Color(0xFF94A3B8),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Category label where active changes only the text color, from a fixed grey to
 * GaugeUnifiedTitleColor.
 */
internal class GaugeCategoryTitle2(
    val active: Boolean,
    val cat: String,
) {
    /**
     * Same invoke pattern as GaugeCategoryTitle1.
     */
    @Composable
    operator fun invoke() {
        Text(
            text = cat,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 4.dp),
            color = if (active) GaugeUnifiedTitleColor else Color(0xFF94A3B8),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * One row of the Add Gauges dialog: title and short description on the left,
 * the live value and an added/add icon on the right.
 */
@Composable
internal fun AddGaugeRowContent(
    def: GaugeDefinition,
    isAdded: Boolean,
    colorScheme: ColorScheme,
    liveSpec: GaugeRenderSpec
) {
    // SpaceBetween pushes the value and icon group to the right edge.
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column the leftover width, so the value and icon on the right
        // keep their natural size.
        Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
            Text(
                def.title,
                color = if (isAdded) SafeGreen else Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // The description is kept to one line and cut with an ellipsis.
            Text(
                def.shortDesc,
                color = colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Keep the bare "--" placeholder without a trailing unit
            val valueText = if (liveSpec.valueText == "--") "--"
            else (liveSpec.valueText + " " + liveSpec.unitText).trim()
            // trim() in valueText drops the trailing space when unitText is empty. For example,
            // "1200" + " " + "" becomes "1200". The value is coloured with the spec's arc colour.
            Text(
                valueText,
                color = liveSpec.arcColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // A check marks a gauge already added, and a plus marks one that can be added.
            AppIcon(
                if (isAdded) AppIcons.Check else AppIcons.Plus,
                null,
                Modifier.size(18.dp),
                if (isAdded) SafeGreen else GaugeUnifiedTitleColor
            )
        }
    }
}

// Dialog that edits one dashboard gauge: its title, its style, width, height and
// text-scale choices, and its buttons that move the gauge earlier or later or remove it.
@Composable
fun GaugeCustomizeDialog(
    item: FrontGaugeConfig,
    title: String,
    canMoveEarlier: Boolean,
    canMoveLater: Boolean,
    onUpdateItem: (FrontGaugeConfig) -> Unit,
    onMoveDelta: (Int) -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit
) {
    // The theme's colours, used for the section headings and the container.
    val colorScheme = MaterialTheme.colorScheme
    // Each control sends a changed copy through onUpdateItem and reads the selection from item. A
    // choice shows as selected only once the caller passes the updated item back, which the board
    // does through its working list.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss) { Text("Done") }
        },
        dismissButton = {
            TextButton(onClick = onRemove, colors = ButtonDefaults.textButtonColors(contentColor = alertRed)) { Text("Remove gauge") }
        },
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, color = GaugeUnifiedTitleColor, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    Text("Hold & drag directly on the dashboard to reorder", color = colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
                // The close icon does the same as Done: it calls onDismiss.
                IconButton(onClick = onDismiss, modifier = Modifier.size(30.dp)) {
                    Icon(Icons.Default.Close, "Close", tint = GaugeUnifiedTitleColor)
                }
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Display Style", color = colorScheme.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // One chip per enum entry. The when below is an expression, so a new style
                    // entry will not compile until it gets an icon.
                    GaugeDisplayStyle.entries.forEach { st ->
                        val selected = item.style == st
                        val icon = when (st) {
                            GaugeDisplayStyle.DIAL -> AppIcons.CircleGauge
                            GaugeDisplayStyle.BAR -> AppIcons.Bar
                            GaugeDisplayStyle.GRAPH -> AppIcons.Graph
                        }
                        // Tapping the chip already selected still sends an unchanged copy.
                        Surface(
                            onClick = { onUpdateItem(item.copy(style = st)) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(9.dp),
                            color = if (selected) GaugeUnifiedTitleColor.copy(alpha = 0.2f) else DarkGaugeCardBg,
                            border = BorderStroke(1.dp, if (selected) GaugeUnifiedTitleColor else Color(0xFF334155))
                        ) {
                            Column(modifier = Modifier.fillMaxWidth().padding(7.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Icon(painterResource(icon), contentDescription = st.label, tint = if (selected) GaugeUnifiedTitleColor else Color(0xFF9CA3AF), modifier = Modifier.size(22.dp))
                                Text(st.label, color = if (selected) GaugeUnifiedTitleColor else Color(0xFF9CA3AF), fontWeight = FontWeight.Bold, fontSize = 10.sp)
                            }
                        }
                    }
                }

                Text("Box Width", color = colorScheme.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                    // One equal-weight chip per width. Every width is listed, so a new entry needs
                    // a label here.
                    GaugeCardWidth.entries.forEach { w ->
                        val selected = item.width == w
                        val body = when (w) {
                            GaugeCardWidth.QUARTER -> "Quarter"
                            GaugeCardWidth.SMALL -> "Small"
                            GaugeCardWidth.MEDIUM -> "Medium"
                            GaugeCardWidth.WIDE -> "Wide"
                            GaugeCardWidth.FULL -> "Full"
                        }
                        Surface(
                            onClick = { onUpdateItem(item.copy(width = w)) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            color = if (selected) GaugeUnifiedTitleColor.copy(alpha = 0.2f) else DarkGaugeCardBg,
                            border = BorderStroke(1.dp, if (selected) GaugeUnifiedTitleColor else Color(0xFF334155))
                        ) {
                            Text(body, color = if (selected) GaugeUnifiedTitleColor else Color(0xFF9CA3AF), fontWeight = FontWeight.Bold, fontSize = 10.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 7.dp))
                        }
                    }
                }

                Text("Box Height", color = colorScheme.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    GaugeCardHeight.entries.forEach { h ->
                        val selected = item.height == h
                        // The height labels differ from the entry names: COMPACT shows "Small",
                        // STANDARD "Medium" and TALL "Large".
                        val body = when (h) {
                            GaugeCardHeight.COMPACT -> "Small"
                            GaugeCardHeight.STANDARD -> "Medium"
                            GaugeCardHeight.TALL -> "Large"
                            GaugeCardHeight.XL -> "XL"
                        }
                        Surface(
                            onClick = { onUpdateItem(item.copy(height = h)) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            color = if (selected) safeGreen.copy(alpha = 0.18f) else DarkGaugeCardBg,
                            border = BorderStroke(1.dp, if (selected) safeGreen else Color(0xFF334155))
                        ) {
                            Text(body, color = if (selected) safeGreen else Color(0xFF9CA3AF), fontWeight = FontWeight.Bold, fontSize = 10.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 7.dp))
                        }
                    }
                }

                Text("Text Size", color = colorScheme.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // One chip per text scale. The chosen scale's factor multiplies the card text
                    // size in the gauge cards.
                    GaugeTextScale.entries.forEach { ts ->
                        val selected = item.textScale == ts
                        val body = when (ts) {
                            GaugeTextScale.SMALL -> "Small"
                            GaugeTextScale.AUTO -> "Auto"
                            GaugeTextScale.LARGE -> "Large"
                            GaugeTextScale.XL -> "XL"
                        }
                        Surface(
                            onClick = { onUpdateItem(item.copy(textScale = ts)) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            color = if (selected) warningAmber.copy(alpha = 0.2f) else DarkGaugeCardBg,
                            border = BorderStroke(1.dp, if (selected) warningAmber else Color(0xFF334155))
                        ) {
                            Text(body, color = if (selected) warningAmber else Color(0xFF9CA3AF), fontWeight = FontWeight.Bold, fontSize = 10.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 7.dp))
                        }
                    }
                }

                Text("Position", color = colorScheme.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Earlier sends -1 and Later sends 1. The enabled flags come from the caller,
                    // so a move past either end is blocked here as well as by the board's guard.
                    OutlinedButton(onClick = { onMoveDelta(-1) }, enabled = canMoveEarlier, modifier = Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)) {
                        Icon(Icons.Default.KeyboardArrowLeft, null)
                        Text("Earlier", fontWeight = FontWeight.Bold, fontSize = 11.sp)
                    }
                    OutlinedButton(onClick = { onMoveDelta(1) }, enabled = canMoveLater, modifier = Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)) {
                        Text("Later", fontWeight = FontWeight.Bold, fontSize = 11.sp)
                        Icon(Icons.Default.KeyboardArrowRight, null)
                    }
                }
            }
        },
        containerColor = colorScheme.surface
    )
}


/**
 * Frame shared by every gauge card: it animates the progress, picks the border and text scale, and
 * passes the drawing to the style body. A non-null highlightBorder replaces the arc-tinted border
 * with a 2dp border in that colour.
 */
@Composable
fun UnifiedGaugeCard(
    spec: GaugeRenderSpec,
    config: FrontGaugeConfig,
    globalFontBoost: Float = 1f,
    highlightBorder: Color? = null,
    modifier: Modifier = Modifier
) {
    // Progress is clamped to 0..1 before animating, so the active arc never sweeps past the 270°
    // track. Each new target restarts a 120 ms tween from the current value.
    // The card body (UnifiedGaugeCardBoxContent, which draws the style the user chose) reads it as a State.
    val animatedProgress = animateFloatAsState(
        targetValue = spec.progress.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 120),
        label = "gaugeProgress"
    )

    // Without a highlight, the border is the arc colour at 48% alpha.
    val borderColor = highlightBorder ?: spec.arcColor.copy(alpha = 0.48f)
    // Combines the per-gauge text scale with the board's boost. For example, a factor of 1.2 on a
    // tablet with boost 1.18 gives 1.416.
    val userScale = config.textScale.factor * globalFontBoost

    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = DarkGaugeCardBg
        ),
        border = BorderStroke(if (highlightBorder != null) 2.dp else 1.2.dp, borderColor)
    ) {
        // The padding is applied before BoxWithConstraints, so the content's maxWidth and
        // maxHeight are the inner size.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            // Constructs the body with the scale, config, spec and animated state, then invokes it
            // with this BoxWithConstraints scope.
            UnifiedGaugeCardBoxContent(userScale, config, spec, animatedProgress)(this)
        }
    }
}

/** Dial sizes of the watch-ring card: compact cards get the mini ring. */
private enum class WatchRing { STANDARD, MINI }

/**
 * Every height other than COMPACT, including XL, gets the STANDARD ring.
 */
private val FrontGaugeConfig.ring: WatchRing
    get() = if (height == GaugeCardHeight.COMPACT) WatchRing.MINI else WatchRing.STANDARD

// The watch-ring card's names for the spec's title, badge line and arc colour.
private val GaugeRenderSpec.headerLabel: String get() = title
/**
 * A null subLabel becomes an empty string, so the isNotBlank checks below hide the meta line.
 */
private val GaugeRenderSpec.metaText: String get() = subLabel.orEmpty()
/**
 * The sphere uses the spec's arc colour.
 */
private val GaugeRenderSpec.movingSphereColor: Color get() = arcColor

/**
 * The earlier watch-ring rendering of the same card (header, dial with a sphere riding the arc,
 * value and meta line). It ignores config.style; the board draws UnifiedGaugeCard.
 */
@Composable
private fun WatchRingGaugeCard(
    spec: GaugeRenderSpec,
    config: FrontGaugeConfig,
    globalFontBoost: Float = 1f,
    highlightBorder: Color? = null,
    modifier: Modifier = Modifier
) {
    // Delegating with by reads the value during composition, so this card recomposes on each frame
    // of the 120 ms tween.
    val animatedProgress by animateFloatAsState(
        targetValue = spec.progress.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 120),
        label = "gaugeProgress"
    )
    val borderColor = highlightBorder ?: spec.arcColor.copy(alpha = 0.48f)
    val userScale = config.textScale.factor * globalFontBoost

    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = DarkGaugeCardBg
        ),
        border = BorderStroke(if (highlightBorder != null) 2.dp else 1.2.dp, borderColor)
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            // The dial takes a share of the smaller inner side. For a 160×100dp inner box, that is
            // 58dp standard and 36dp mini.
            val baseDialSize = when (config.ring) {
                WatchRing.STANDARD -> min(maxWidth, maxHeight) * 0.58f
                WatchRing.MINI -> min(maxWidth, maxHeight) * 0.36f
            }
            // Scaled by the text scale, then capped at the smaller side minus 4dp. For example, 58
            // × 1.416 ≈ 82dp stays under 96, while a scale of 2 gives 116, which is capped to 96.
            val dialSize = (baseDialSize * userScale).coerceAtMost(min(maxWidth, maxHeight) - 4.dp)
            // The arc is 14% of the dial. The ring stroke is 52% of that, at least 4dp: an 82dp
            // dial gives an 11.5dp arc and a stroke of about 6dp.
            val arcWidth = dialSize * 0.14f
            val ringStroke = (arcWidth * 0.52f).coerceAtLeast(4.dp)

            val baseHeaderSize = when (config.ring) {
                WatchRing.STANDARD -> 12.5.sp
                WatchRing.MINI -> 10.sp
            }
            // Header and meta sizes scale with no cap. Only the value text is capped below.
            val headerSize = (baseHeaderSize * userScale)

            val valueBaseSize = when (config.ring) {
                WatchRing.STANDARD -> 30.sp
                WatchRing.MINI -> 22.sp
            }
            // Capped at 48sp. For example, 30 × 1.416 ≈ 42.5sp is kept, while 30 × 1.8 = 54sp
            // becomes 48sp.
            val valueSize = (valueBaseSize * userScale).let { if (it > 48.sp) 48.sp else it }

            val metaBaseSize = when (config.ring) {
                WatchRing.STANDARD -> 12.5.sp
                WatchRing.MINI -> 10.sp
            }
            val metaSize = (metaBaseSize * userScale)

            // Gap between the stacked header, dial and text lines.
            val vPad = when (config.ring) {
                WatchRing.STANDARD -> 2.dp
                WatchRing.MINI -> 1.dp
            }

            // The knob is 9% of the dial, at least 6dp. An 82dp dial gives about 7.4dp.
            val watchKnobSize = (dialSize * 0.09f).coerceAtLeast(6.dp)

            // Lays out the dial and text side by side when the box is shorter than three quarters
            // of the dial. Otherwise it stacks the header, dial, value and meta.
            if (maxHeight < dialSize * 0.75f) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The dial canvas and the knob fill the same square box, so both compute their
                    // geometry from the same size.
                    Box(modifier = Modifier.size(dialSize), contentAlignment = Alignment.Center) {
                        // ringStroke.value passes the dp number as a plain Float, which the canvas
                        // turns back into dp.
                        WatchArcDialCanvas(
                            progress = animatedProgress,
                            minProgress = spec.minProgress,
                            avgProgress = spec.avgProgress,
                            maxProgress = spec.maxProgress,
                            arcColor = spec.arcColor,
                            strokeWidthDp = ringStroke.value
                        )
                        WatchSphereKnob(
                            progress = animatedProgress,
                            arcColor = spec.arcColor,
                            movingSphereColor = spec.movingSphereColor,
                            sizeDp = watchKnobSize
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = spec.headerLabel,
                            color = Color(0xFFEAF4FF),
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelLarge,
                            fontSize = headerSize
                        )
                        Text(
                            text = spec.valueText,
                            color = Color.White,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            textAlign = TextAlign.Start,
                            fontSize = valueSize
                        )
                        // The meta line appears only when the subLabel has visible text.
                        if (spec.metaText.isNotBlank()) {
                            Text(
                                text = spec.metaText,
                                color = spec.movingSphereColor.copy(alpha = 0.95f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                textAlign = TextAlign.Start,
                                fontSize = metaSize
                            )
                        }
                    }
                }
            } else {
                // Column layout: the header, then the dial, then the value and meta, spaced by
                // vPad.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(vPad)
                ) {
                    Text(
                        text = spec.headerLabel,
                        color = Color(0xFFEAF4FF),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelLarge,
                        fontSize = headerSize
                    )
                    // The same dial box as in the row layout.
                    Box(modifier = Modifier.size(dialSize), contentAlignment = Alignment.Center) {
                        WatchArcDialCanvas(
                            progress = animatedProgress,
                            minProgress = spec.minProgress,
                            avgProgress = spec.avgProgress,
                            maxProgress = spec.maxProgress,
                            arcColor = spec.arcColor,
                            strokeWidthDp = ringStroke.value
                        )
                        WatchSphereKnob(
                            progress = animatedProgress,
                            arcColor = spec.arcColor,
                            movingSphereColor = spec.movingSphereColor,
                            sizeDp = watchKnobSize
                        )
                    }
                    Text(
                        text = spec.valueText,
                        color = Color.White,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = valueSize
                    )
                    if (spec.metaText.isNotBlank()) {
                        Text(
                            text = spec.metaText,
                            color = spec.movingSphereColor.copy(alpha = 0.95f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontSize = metaSize
                        )
                    }
                }
            }
        }
    }
}

/** The sphere that rides the dial track at [progress], drawn over WatchArcDialCanvas in the same box. */
@Composable
private fun WatchSphereKnob(progress: Float, arcColor: Color, movingSphereColor: Color, sizeDp: Dp) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Knob radius in pixels.
        val r = sizeDp.toPx() / 2f
        // The track sits just inside the box edge (see WatchArcDialCanvas's inset).
        val trackRadius = size.minDimension / 2f - 3.dp.toPx() - r
        // Maps progress onto the same 270° sweep that starts at 135°. Angles run clockwise from
        // the positive x-axis with y pointing down, so 0 is lower left, 0.5 (270°) is the top and
        // 1 (405°, which is 45°) is lower right.
        val ang = ((progress.coerceIn(0f, 1f) * 270f + 135f) * (PI / 180)).toFloat()
        val knobCenter = Offset(center.x + cos(ang) * trackRadius, center.y + sin(ang) * trackRadius)
        // The halo is drawn first, 1.6 times larger at 35% alpha, so the solid sphere sits on top
        // of it.
        drawCircle(color = arcColor.copy(alpha = 0.35f), radius = r * 1.6f, center = knobCenter)
        drawCircle(color = movingSphereColor, radius = r, center = knobCenter)
    }
}

/**
 * Draws a 270° dial with a rail, a tinted track, a glowing active arc, and optional ticks for the
 * average plus dots for min and max. progress is not clamped here, while the marker values are
 * clamped to 0..1.
 */
@Composable
internal fun WatchArcDialCanvas(
    progress: Float,
    minProgress: Float?,
    avgProgress: Float?,
    maxProgress: Float?,
    arcColor: Color,
    strokeWidthDp: Float
) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        // The stroke width arrives as a dp number and is converted to pixels.
        val strokeWidth = strokeWidthDp.dp.toPx()
        // Insetting by half the stroke plus 3dp keeps the stroke and its round caps inside the
        // canvas.
        val baseInset = strokeWidth / 2f + 3.dp.toPx()
        // Arc diameter, at least 10px. For example, a 100px canvas with a 10px stroke and 3dp =
        // 6px gives an inset of 11 and a diameter of 78.
        val arcSize = (size.minDimension - baseInset * 2f).coerceAtLeast(10f)
        // Top-left corner of the arc's bounding square, despite the name.
        val rect = Offset(baseInset, baseInset)
        // Centre and radius of the stroke's centre line, used for the markers.
        val center = Offset(baseInset + arcSize / 2f, baseInset + arcSize / 2f)
        val radius = arcSize / 2f

        // Starting at 135° and sweeping 270° leaves a 90° gap centred at the bottom.
        val startAngle = 135f
        val sweep = 270f
        // Never less than 3°, so zero progress still shows a short capped stub. For example,
        // progress 0.5 gives 135°.
        val activeSweep = (sweep * progress).coerceAtLeast(3f)

        // The layers are drawn in order: the rail, a 14% tint of the full track, a wider 30% glow
        // under the active part, and then the solid active arc.
        drawArc(
            color = RailBackground,
            startAngle = startAngle,
            sweepAngle = sweep,
            useCenter = false,
            topLeft = rect,
            size = Size(arcSize, arcSize),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        )

        drawArc(
            color = arcColor.copy(alpha = 0.14f),
            startAngle = startAngle,
            sweepAngle = sweep,
            useCenter = false,
            topLeft = rect,
            size = Size(arcSize, arcSize),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        )

        // The glow is 4dp wider than the stroke, so 2dp shows on each side of the active arc.
        drawArc(
            color = arcColor.copy(alpha = 0.30f),
            startAngle = startAngle,
            sweepAngle = activeSweep,
            useCenter = false,
            topLeft = rect,
            size = Size(arcSize, arcSize),
            style = Stroke(width = strokeWidth + 4.dp.toPx(), cap = StrokeCap.Round)
        )
        drawArc(
            color = arcColor,
            startAngle = startAngle,
            sweepAngle = activeSweep,
            useCenter = false,
            topLeft = rect,
            size = Size(arcSize, arcSize),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        )

        // Maps a 0..1 value to a point on the stroke's centre line, using the same angle rule as
        // the arcs.
        fun pointOnArc(p: Float): Offset {
            val ang = ((p.coerceIn(0f, 1f) * sweep + startAngle) * (PI / 180)).toFloat()
            return Offset(
                x = center.x + cos(ang) * radius,
                y = center.y + sin(ang) * radius
            )
        }

        // The average tick reaches 55% of the stroke width on each side of the centre line. The
        // stroke covers 50%, so the tick sticks out slightly past both edges.
        avgProgress?.let { p ->
            val ang = ((p.coerceIn(0f, 1f) * sweep + startAngle) * (PI / 180)).toFloat()
            // For example, with a radius of 39px and a 10px stroke, the tick runs from 33.5px to
            // 44.5px from the centre.
            val innerR = radius - strokeWidth * 0.55f
            val outerR = radius + strokeWidth * 0.55f
            drawLine(
                color = AvgHighlightColor,
                start = Offset(center.x + cos(ang) * innerR, center.y + sin(ang) * innerR),
                end = Offset(center.x + cos(ang) * outerR, center.y + sin(ang) * outerR),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round
            )
        }

        // The min dot radius is 36% of the stroke, at least 2.5dp.
        minProgress?.let { p ->
            drawCircle(
                color = MinHighlightColor,
                radius = (strokeWidth * 0.36f).coerceAtLeast(2.5.dp.toPx()),
                center = pointOnArc(p)
            )
        }

        // The max dot radius is 42% of the stroke, at least 3dp. It is drawn last, so it covers
        // min where the two coincide.
        maxProgress?.let { p ->
            drawCircle(
                color = MaxHighlightColor,
                radius = (strokeWidth * 0.42f).coerceAtLeast(3.dp.toPx()),
                center = pointOnArc(p)
            )
        }

    }

}


/**
 * Draws a history series as a filled line inside a padded box with two grid lines, a dashed
 * average line and a marked last point. With fewer than two samples it shows only a dashed
 * placeholder line.
 */
@Composable
internal fun SparklineGraphCanvas(
    history: List<Float>,
    accentColor: Color,
    modifier: Modifier = Modifier
) {
    // The background and border are applied before the Canvas, so the drawing sits on top of them.
    val canvasModifier = modifier
        .background(Color(0xFF030711), RoundedCornerShape(8.dp))
        .border(1.dp, Color(0xFF1E293B), RoundedCornerShape(8.dp))

    Canvas(
        modifier = canvasModifier,
        onDraw = remember(history, accentColor) {
            // The label lets the early return below leave only the draw block.
            sparkline@{
                // 6dp of padding on each side. The plot area is never smaller than 4px.
                val padH = 6.dp.toPx()
                val padV = 6.dp.toPx()
                val w = (size.width - padH * 2f).coerceAtLeast(4f)
                val h = (size.height - padV * 2f).coerceAtLeast(4f)
                // The loop runs for i = 1 and 2 only, giving grid lines at one third and two
                // thirds of the height.
                for (i in 1 until 3) {
                    val gy = padV + h * (i / 3f)
                    drawLine(
                        color = Color(0xFF172233),
                        start = Offset(padH, gy),
                        end = Offset(padH + w, gy),
                        strokeWidth = 1.dp.toPx()
                    )
                }

                // With fewer than two samples, including an empty history, there is no line to
                // draw. A dashed line at 55% height is drawn, and the rest is skipped.
                if (history.size < 2) {
                    val cy = padV + h * 0.55f
                    drawLine(
                        color = accentColor.copy(alpha = 0.45f),
                        start = Offset(padH, cy),
                        end = Offset(padH + w, cy),
                        strokeWidth = 2.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
                    )
                    return@sparkline
                }

                // One pass gathers the min, the max and the sum. The sum is kept as a Double
                // before averaging.
                var vMin = Float.MAX_VALUE
                var vMax = -Float.MAX_VALUE
                var sum = 0.0
                for (v in history) {
                    if (v < vMin) vMin = v
                    if (v > vMax) vMax = v
                    sum += v.toDouble()
                }
                val avgVal = (sum / history.size).toFloat()

                // Pad the value range by 15%; a nearly flat series gets a unit range instead.
                val spanRaw = vMax - vMin
                // For example, values from 10 to 30 give a raw span of 20, a span of 23 and a
                // plotMin of 8.5, so the plot covers 8.5 to 31.5. A flat series at 50 gives a span
                // of 1 and a plotMin of 49.5, which draws the line at mid-height.
                val span = if (spanRaw < 0.05f) 1f else spanRaw * 1.15f
                // Moves the lower bound down by half the added range, so the padding is split
                // evenly above and below.
                val plotMin = vMin - (span - spanRaw) * 0.5f

                // Flips the axis because canvas y grows downward, and clamps to the plot. With the
                // range above, v = 30 gives tt ≈ 0.935, which is near the top.
                fun plotY(v: Float): Float {
                    val tt = ((v - plotMin) / span).coerceIn(0f, 1f)
                    return padV + h * (1f - tt)
                }

                // The dashed average line uses the same mapping as the series.
                val avgY = plotY(avgVal)
                drawLine(
                    color = AvgHighlightColor.copy(alpha = 0.55f),
                    start = Offset(padH, avgY),
                    end = Offset(padH + w, avgY),
                    strokeWidth = 1.2.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
                )

                // The line path follows the samples. The fill path starts at the bottom edge,
                // follows the same points and returns to the bottom at the last x, which encloses
                // the area under the line.
                val linePath = Path()
                val fillPath = Path()
                val n = history.size
                // These starting values are overwritten on the last index. They are set only
                // because the variables need initial values.
                var lastX = padH
                var lastY = plotY(history.last())
                history.forEachIndexed { i, v ->
                    val x = padH + w * (i.toFloat() / (n - 1).toFloat())
                    val y = plotY(v)
                    if (i == 0) {
                        linePath.moveTo(x, y)
                        fillPath.moveTo(x, padV + h)
                        fillPath.lineTo(x, y)
                    } else {
                        linePath.lineTo(x, y)
                        fillPath.lineTo(x, y)
                    }
                    if (i == n - 1) {
                        lastX = x
                        lastY = y
                    }
                }
                fillPath.lineTo(lastX, padV + h)
                fillPath.close()

                // The fill fades from 34% alpha at the top of the plot to 2% at the bottom.
                drawPath(
                    path = fillPath,
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            accentColor.copy(alpha = 0.34f),
                            accentColor.copy(alpha = 0.02f)
                        ),
                        startY = padV,
                        endY = padV + h
                    )
                )
                // A wide translucent stroke is drawn under the thin solid one to give the line a
                // glow.
                drawPath(
                    path = linePath,
                    color = accentColor.copy(alpha = 0.32f),
                    style = Stroke(width = 4.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
                drawPath(
                    path = linePath,
                    color = accentColor,
                    style = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
                // The white dot marks the newest sample.
                drawCircle(
                    color = Color.White,
                    radius = 3.5.dp.toPx(),
                    center = Offset(lastX, lastY)
                )
                // This larger circle is drawn after the white dot, so it covers the dot with 55%
                // of the accent colour.
                drawCircle(
                    color = accentColor.copy(alpha = 0.55f),
                    radius = 6.5.dp.toPx(),
                    center = Offset(lastX, lastY)
                )
            }
        }
    )
}


// The min, average and max row, which lays out three highlighted pill boxes side by side.
@Composable
internal fun MinAvgMaxRow(minText: String, avgText: String, maxText: String, labelFontSize: TextUnit, valueFontSize: TextUnit, isVerySmall: Boolean) {
    // Three equal-weight pills. The gap shrinks from 4dp to 2dp when isVerySmall.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(if (isVerySmall) 2.dp else 4.dp), verticalAlignment = Alignment.Top) {
        MinMaxPillBox("MIN", minText, MinHighlightColor, Color(0xFF0A1929), labelFontSize, valueFontSize, Modifier.weight(1f))
        MinMaxPillBox("AVG", avgText, AvgHighlightColor, Color(0xFF131B2B), labelFontSize, valueFontSize, Modifier.weight(1f))
        MinMaxPillBox("MAX", maxText, MaxHighlightColor, Color(0xFF261D0C), labelFontSize, valueFontSize, Modifier.weight(1f))
    }
}

// Draws the small min/max pill box: a bordered surface holding a label above a monospace value.
@Composable
fun MinMaxPillBox(
    label: String,
    value: String,
    accent: Color,
    bg: Color,
    labelSp: TextUnit = 8.sp,
    valueSp: TextUnit = 11.sp,
    modifier: Modifier = Modifier,
) {
    // One shape is shared by the surface and its border.
    val shape = RoundedCornerShape(6.dp)
    Surface(
        modifier = modifier,
        shape = shape,
        color = bg,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.42f)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 3.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The label is limited to one line without an ellipsis. The value below is cut with an
            // ellipsis.
            Text(
                label,
                color = accent.copy(alpha = 0.85f),
                fontSize = labelSp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
            )
            Text(
                value,
                color = accent,
                fontSize = valueSp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// The horizontal bar gauge canvas draws a rounded track, a fill bar and the optional
// minimum, average and maximum highlight markers.

private val RailBackground = Color(0xFF131F2E)

/**
 * Draws a horizontal bar with a rounded rail, a glowing fill and vertical marker lines for min,
 * average and max. Each value is clamped to 0..1 before being turned into an x position.
 */
@Composable
internal fun HorizontalBarGaugeCanvas(
    progress: Float,
    minProgress: Float?,
    avgProgress: Float?,
    maxProgress: Float?,
    barColor: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        // The bar is 52% of the canvas height, clamped to 8..16dp. For example, a 20dp canvas
        // gives 10.4dp, and a 40dp canvas gives 16dp.
        val barHeight = (size.height * 0.52f).coerceIn(8.dp.toPx(), 16.dp.toPx())
        // Centres the bar vertically.
        val top = (size.height - barHeight) / 2f
        // A corner radius of half the bar height makes both ends fully round.
        val cornerRadius = barHeight / 2f

        drawRoundRect(
            color = RailBackground,
            topLeft = Offset(0f, top),
            size = Size(size.width, barHeight),
            cornerRadius = CornerRadius(cornerRadius, cornerRadius)
        )

        // The fill is never narrower than the corner radius, so zero progress still shows a
        // rounded stub. For example, on a 200px bar, 0.3 gives 60px.
        val fillWidth = (size.width * progress.coerceIn(0f, 1f)).coerceAtLeast(cornerRadius)
        // The glow layer is 2dp taller above and below the fill and drawn first, so the solid fill
        // sits inside it.
        drawRoundRect(
            color = barColor.copy(alpha = 0.28f),
            topLeft = Offset(0f, top - 2.dp.toPx()),
            size = Size(fillWidth, barHeight + 4.dp.toPx()),
            cornerRadius = CornerRadius(cornerRadius, cornerRadius)
        )
        drawRoundRect(
            color = barColor,
            topLeft = Offset(0f, top),
            size = Size(fillWidth, barHeight),
            cornerRadius = CornerRadius(cornerRadius, cornerRadius)
        )

        // The min marker reaches 3dp beyond the bar, and the avg and max markers 4dp. Widths grow
        // from 2 to 2.2 to 2.4dp, and max is drawn last, on top.
        minProgress?.let { value ->
            val x = size.width * value.coerceIn(0f, 1f)
            drawLine(
                color = MinHighlightColor,
                start = Offset(x, top - 3.dp.toPx()),
                end = Offset(x, top + barHeight + 3.dp.toPx()),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round
            )
        }

        avgProgress?.let { value ->
            val x = size.width * value.coerceIn(0f, 1f)
            drawLine(
                color = AvgHighlightColor,
                start = Offset(x, top - 4.dp.toPx()),
                end = Offset(x, top + barHeight + 4.dp.toPx()),
                strokeWidth = 2.2.dp.toPx(),
                cap = StrokeCap.Round
            )
        }

        maxProgress?.let { value ->
            val x = size.width * value.coerceIn(0f, 1f)
            drawLine(
                color = MaxHighlightColor,
                start = Offset(x, top - 4.dp.toPx()),
                end = Offset(x, top + barHeight + 4.dp.toPx()),
                strokeWidth = 2.4.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
    }
}
