/*
 * Draws a row of text tabs on a rounded track, with a pill behind the chosen tab, and reports
 * picks through onSelect rather than keeping the selection itself. The pill's position is a float
 * counted in tabs. An Animatable springs it to the selected index, and during a drag it follows a
 * separate dragPosition until release. Taps, arrow, Home and End keys and drag release all end in
 * the same callback. The key and gesture handlers outlive recompositions, so they read the newest
 * index and callback through rememberUpdatedState. Pressing a tab or dragging feeds a pressure
 * value that slightly enlarges the pill.
 */
package com.qualevio.android.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Draws nothing for an empty label list; the pill only moves to a new tab once the caller passes
 * the new index back in as selected.
 */
@Composable
fun CapsuleSegmentedTabs(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (labels.isEmpty()) return
    val tabCount = labels.size
    // Out-of-range input is clamped, so with 4 labels -1 shows tab 0 and 9 shows tab 3.
    val selectedIndex = selected.coerceIn(labels.indices)
    // State keyed on tabCount is rebuilt when the count changes, so the pill restarts at the
    // current index and no drag carries over.
    val animatedSelection = remember(tabCount) { Animatable(selectedIndex.toFloat()) }
    val scope = rememberCoroutineScope()
    val currentOnSelect = rememberUpdatedState(onSelect)
    val currentSelected = rememberUpdatedState(selectedIndex)
    var isDragging by remember(tabCount) { mutableStateOf(false) }
    var dragPosition by remember(tabCount) { mutableFloatStateOf(selectedIndex.toFloat()) }
    val interactionSources = remember(tabCount) { List(tabCount) { MutableInteractionSource() } }
    val focusRequesters = remember(tabCount) { List(tabCount) { FocusRequester() } }
    // Reads the pressed state of each tab once per composition, so the list always has tabCount
    // entries.
    val pressed = interactionSources.map { it.collectIsPressedAsState().value }
    // Goes to 1 within 110 ms while any tab is held or a drag runs, and back to 0 afterwards.
    val pressure by animateFloatAsState(
        targetValue = if (pressed.any { it } || isDragging) 1f else 0f,
        animationSpec = tween(110),
        label = "capsule-pressure",
    )
    val density = LocalDensity.current
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // isDark is true when surface luminance is below 0.5, and then a fixed pill color is used.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val pillColor = if (isDark) Color(0xFF55536E) else MaterialTheme.colorScheme.surface
    val capsule = RoundedCornerShape(23.dp)
    // A damping ratio of 1 keeps the spring from overshooting the target tab; the threshold is in
    // tab units, so the spring settles within a tiny fraction of a tab.
    val springSpec = remember {
        spring<Float>(
            dampingRatio = 1f,
            stiffness = 480f,
            visibilityThreshold = 0.0004f,
        )
    }

    // Restarts when the index or the drag flag changes. While dragging it does nothing, so the
    // spring does not pull against the finger. When the drag ends it springs from the position
    // where the drag left the pill to the current index.
    LaunchedEffect(selectedIndex, isDragging) {
        if (!isDragging) {
            animatedSelection.animateTo(targetValue = selectedIndex.toFloat(), animationSpec = springSpec)
        }
    }

    // Key handling sits on the whole group as a preview handler, so it sees arrow keys before the
    // focused tab does; returning true consumes them.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(RoundedCornerShape(27.dp))
            .background(MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.65f))
            .padding(4.dp)
            .selectableGroup()
            .testTag("capsule-tabs")
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                val target = when (event.key) {
                    // Arrows follow what the user sees: in RTL with 4 tabs and index 2, Right
                    // gives 1. At an edge the clamp keeps the index unchanged.
                    Key.DirectionRight -> (currentSelected.value + if (isRtl) -1 else 1).coerceIn(0, tabCount - 1)
                    Key.DirectionLeft -> (currentSelected.value + if (isRtl) 1 else -1).coerceIn(0, tabCount - 1)
                    Key.MoveHome -> 0
                    Key.MoveEnd -> tabCount - 1
                    else -> return@onPreviewKeyEvent false
                }
                // Focus moves to the target even when the index does not change, and the key is
                // still consumed.
                if (target != currentSelected.value) currentOnSelect.value(target)
                focusRequesters[target].requestFocus()
                true
            },
    ) {
        // With 320 dp of inner width and 4 tabs each slot is 80 dp, so the pill at index 2 shifts
        // 160 dp from the start edge, as pixels.
        val itemWidth = maxWidth / tabCount
        val itemWidthPx = with(density) { itemWidth.toPx() }
        val directionSign = if (isRtl) -1f else 1f
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(itemWidth)
                .height(46.dp)
                .graphicsLayer {
                    // The layer reads the drag position while dragging and the spring value
                    // otherwise; directionSign turns the shift leftward in RTL, where the start
                    // edge is on the right.
                    val visualPosition = if (isDragging) dragPosition else animatedSelection.value
                    translationX = visualPosition * itemWidthPx * directionSign
                    // At full pressure the pill grows 1.2% wider and 1.8% taller.
                    scaleX = 1f + pressure * 0.012f
                    scaleY = 1f + pressure * 0.018f
                }
                .shadow(2.dp, capsule, clip = false)
                .background(pillColor, capsule)
                .border(
                    width = 0.5.dp,
                    color = Color.White.copy(alpha = if (isDark) 0.16f else 0.65f),
                    shape = capsule,
                )
                .testTag("capsule-selection"),
        )

        Row(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(itemWidthPx, tabCount, isRtl) {
                    // Before layout the width can be zero, which would divide by zero in the drag
                    // delta, so no gesture detector is installed until then.
                    if (itemWidthPx <= 0f) return@pointerInput

                    fun finishDrag(cancelled: Boolean) {
                        // Rounds to the nearest tab: 1.6 picks 2 and 1.4 picks 1.
                        val target = dragPosition.roundToInt().coerceIn(0, tabCount - 1)
                        scope.launch {
                            // Snapping before clearing isDragging keeps the pill where the finger
                            // left it, so the restarted effect springs from there and not from the
                            // old index. A cancelled drag also snaps, then springs back because
                            // nothing is selected.
                            animatedSelection.snapTo(dragPosition)
                            if (!cancelled && target != currentSelected.value) {
                                currentOnSelect.value(target)
                            }
                            // Cleared last, inside the coroutine, so the effect restarts only
                            // after the snap and the onSelect call.
                            isDragging = false
                        }
                    }

                    // A drag start copies the pill's current animated value into dragPosition and
                    // stops the spring, so grabbing a moving pill does not make it jump.
                    detectHorizontalDragGestures(
                        onDragStart = {
                            dragPosition = animatedSelection.value
                            isDragging = true
                            scope.launch { animatedSelection.stop() }
                        },
                        onDragEnd = { finishDrag(cancelled = false) },
                        onDragCancel = { finishDrag(cancelled = true) },
                    ) { change, dragAmount ->
                        change.consume()
                        // Drag position is measured in tab widths.
                        val delta = dragAmount / itemWidthPx * directionSign
                        // With 80 px tabs in LTR, a 40 px move adds 0.5, taking 1.0 to 1.5; the
                        // clamp keeps the pill between the first and last tab.
                        dragPosition = (dragPosition + delta).coerceIn(0f, (tabCount - 1).toFloat())
                    }
                },
        ) {
            labels.forEachIndexed { index, label ->
                val selectedLabel = index == selectedIndex
                // Each label fades in 150 ms to the primary color when its tab becomes selected.
                val labelColor by animateColorAsState(
                    targetValue = if (selectedLabel) MaterialTheme.colorScheme.primary else textMuted,
                    animationSpec = tween(150),
                    label = "capsule-label-$index",
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(46.dp)
                        .clip(capsule)
                        .focusRequester(focusRequesters[index])
                        .selectable(
                            selected = selectedLabel,
                            interactionSource = interactionSources[index],
                            indication = null,
                            role = Role.Tab,
                        ) {
                            // Tapping the tab that is already selected does not call onSelect.
                            if (index != currentSelected.value) currentOnSelect.value(index)
                        }
                        .testTag("capsule-tab-$index"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = labelColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 18.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
