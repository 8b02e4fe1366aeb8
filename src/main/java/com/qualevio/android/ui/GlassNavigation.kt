/*
 * Draws a bottom navigation capsule with a frosted-glass look, plus helpers that decide which tab
 * a route belongs to and whether the bar is shown. The blur works in three steps:
 * rememberGlassBackdrop holds a graphics layer, glassBackdropSource records the screen content
 * into that layer along with its window position, and GlassNavigationBar draws the layer blurred
 * and shifted into line with itself. The bar keeps one fractional position for the selection pill.
 * An Animatable drives it after a selection change, and a drag index overrides it while the user
 * swipes across the bar. When the drag ends, the rounded slot goes out through onSelect.
 */
package com.qualevio.android.ui

import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Keys the state on the remembered layer, so a new state is made only if the layer itself is
 * replaced.
 */
@Composable
fun rememberGlassBackdrop(): GlassBackdropState {
    val layer = rememberGraphicsLayer()
    return remember(layer) { GlassBackdropState(layer) }
}

/**
 * Each draw records the content into the shared layer and then draws that layer, so the content
 * stays visible. The window origin is stored so the bar can compute how far to shift the
 * recording.
 */
fun Modifier.glassBackdropSource(state: GlassBackdropState): Modifier =
    onGloballyPositioned { state.origin = it.positionInWindow() }
        .drawWithContent {
            state.layer.record { this@drawWithContent.drawContent() }
            // Recording alone puts nothing on screen; without this call the source content would
            // vanish.
            drawLayer(state.layer)
        }

/**
 * Maps a route to the tab that owns it: "stats" gives "center" and "book" gives "books". Any route
 * not listed, such as a tab's own name, comes back unchanged.
 */
fun navigationRoot(route: String): String = when (route) {
    "listen", "vocabulary", "adventure" -> "home"
    "book" -> "books"
    "account", "member", "profile", "help", "stats", "settings" -> "center"
    else -> route
}

/**
 * Hidden whenever pureFocus is true, or on any listed route. For example, ("quiz", false) and
 * ("home", true) both give false.
 */
fun showsBottomNavigation(route: String, pureFocus: Boolean): Boolean =
    !pureFocus && route !in setOf("study", "listen", "done", "quiz", "result", "login", "register", "forgot", "reset", "closure")

/**
 * Uses the same 1.2 font-scale threshold as largeFont in the bar, so the extra 12dp makes room for
 * two-line labels.
 */
@Composable
fun glassNavigationHeight(): Dp = if (LocalDensity.current.fontScale > 1.2f) 88.dp else 76.dp

@Suppress("ModifierParameter", "LongMethod")
@Composable
fun GlassNavigationBar(
    active: String,
    onSelect: (String) -> Unit,
    backdrop: GlassBackdropState?,
    modifier: Modifier = Modifier,
) {
    // Picks dark styling from the background's luminance, not from a theme flag.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.3f
    val density = LocalDensity.current
    val height = glassNavigationHeight()
    val largeFont = density.fontScale > 1.2f
    // A route not found in roots gives -1, which is coerced to 0, so the first tab shows as
    // selected.
    val selectedIndex = roots.indexOf(active).coerceAtLeast(0)
    // Only the first index is used here; later changes reach it through the LaunchedEffect below.
    val offset = remember { Animatable(selectedIndex.toFloat()) }
    // The second control point's y of 1.30 makes the curve pass its target slightly before
    // settling, so the pill overshoots over 360 ms.
    val motion = remember { tween<Float>(durationMillis = 360, easing = CubicBezierEasing(0.22f, 1.30f, 0.32f, 1.0f)) }
    // While true, the pill follows dragIndex (a fractional slot position) instead of offset.
    val dragging = remember { mutableStateOf(false) }
    val dragIndex = remember { mutableFloatStateOf(selectedIndex.toFloat()) }
    val capsuleOrigin = remember { mutableStateOf(Offset.Zero) }
    // The pointerInput block restarts only for slotPx or layout direction changes. These holders
    // let it, and the click lambdas, read the current index and callback without restarting.
    val latestIndex = rememberUpdatedState(selectedIndex)
    val latestSelect = rememberUpdatedState(onSelect)
    val scope = rememberCoroutineScope()
    // Built once, with one source per root. Each is shared by selectable, which emits presses, and
    // collectIsPressedAsState, which reads them.
    val pressInteractions = remember { List(roots.size) { MutableInteractionSource() } }
    val layoutDirection = LocalLayoutDirection.current
    // The blur RenderEffect needs API 31. Below that, the backdrop is skipped and the tint layer
    // becomes nearly opaque.
    val supportsGlass = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    val shape = RoundedCornerShape(50)
    val activeText = Color(if (isDark) 0xFFB3B5FF else 0xFF5B5FEF)
    val inactiveText = Color(if (isDark) 0xFFB7BED2 else 0xFF686E85)
    // Rebuilt only when density changes. Clamp repeats the edge pixels, so the blurred edges do
    // not fade into transparency.
    val blur = remember(density.density) {
        BlurEffect(
            radiusX = with(density) { 22.dp.toPx() },
            radiusY = with(density) { 22.dp.toPx() },
            edgeTreatment = TileMode.Clamp,
        )
    }
    // Restarts on every index change, cancelling any running animation. It starts from wherever
    // offset is, including a position snapped at the end of a drag.
    LaunchedEffect(selectedIndex) { offset.animateTo(selectedIndex.toFloat(), motion) }
    // The shadow comes before the clip and uses clip = false, so it falls outside the capsule
    // while the following clip trims every inner layer to the pill shape.
    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .testTag("bottom-glass-nav")
            .shadow(
                elevation = if (isDark) 14.dp else 12.dp,
                shape = shape,
                clip = false,
                ambientColor = Color(0xFF252C4A).copy(alpha = 0.16f),
                spotColor = Color(0xFF252C4A).copy(alpha = 0.12f),
            )
            .clip(shape)
            .onGloballyPositioned { capsuleOrigin.value = it.positionInWindow() },
    ) {
        if (backdrop != null && supportsGlass) {
            Canvas(Modifier.matchParentSize().graphicsLayer { renderEffect = blur }) {
                // Shift the recorded backdrop so it lines up with the bar's position in the window.
                val offsetPx = backdrop.origin - capsuleOrigin.value
                // For example, a backdrop origin of (0, 0) and a bar at (16, 2000) give (-16,
                // -2000), so the window pixel at (16, 2000) lands at the bar's top-left. The
                // finally block undoes the shift even if drawLayer throws.
                drawContext.transform.translate(offsetPx.x, offsetPx.y)
                try { drawLayer(backdrop.layer) } finally { drawContext.transform.translate(-offsetPx.x, -offsetPx.y) }
            }
        }
        // Alpha is higher without glass (0.94 or 0.88 instead of 0.58 or 0.52), so the bar stays
        // readable with nothing blurred behind it.
        Box(
            Modifier.matchParentSize().background(
                if (isDark) Color(0xFF232739).copy(alpha = if (supportsGlass) 0.58f else 0.94f)
                else Color.White.copy(alpha = if (supportsGlass) 0.52f else 0.88f),
            ),
        )
        // A diagonal sheen over the tint.
        Box(
            Modifier.matchParentSize().background(
                Brush.linearGradient(
                    if (isDark) listOf(Color.White.copy(alpha = 0.09f), Color.Transparent, Color(0xFF111B33).copy(alpha = 0.09f))
                    else listOf(Color.White.copy(alpha = 0.21f), Color.Transparent, Color.White.copy(alpha = 0.05f), Color.White.copy(alpha = 0.19f)),
                ),
            ),
        )
        // A 1dp gradient edge highlight drawn on top of the fill layers.
        Box(
            Modifier.matchParentSize().border(
                1.dp,
                Brush.linearGradient(
                    if (isDark) listOf(Color.White.copy(alpha = 0.32f), Color.White.copy(alpha = 0.07f), Color.White.copy(alpha = 0.15f))
                    else listOf(Color.White.copy(alpha = 0.96f), Color.White.copy(alpha = 0.21f), Color.White.copy(alpha = 0.86f)),
                ),
                shape,
            ),
        )
        // selectableGroup gives accessibility services the tabs as one group, inset 5dp from the
        // capsule edge.
        BoxWithConstraints(
            Modifier.fillMaxSize().padding(5.dp).selectableGroup(),
        ) {
            // The pill width and drag math assume five equal slots, matching the weight-1 tabs in
            // the Row only when roots has five entries.
            val slotWidth = maxWidth / 5f
            val slotPx = with(density) { slotWidth.toPx() }
            // The inner height is the bar height minus 10dp of padding. The pill is 12dp shorter
            // and centred, leaving 1dp above and below.
            val pillHeight = height - 12.dp
            val selectionGlass = if (isDark) Color(0xFFAEABFF).copy(alpha = 0.18f) else Color(0xFF7268EC).copy(alpha = 0.14f)
            val pillBorder = if (isDark) {
                listOf(Color.White.copy(alpha = 0.165f), Color(0xFFE8EAFF).copy(alpha = 0.13f))
            } else {
                listOf(Color.White.copy(alpha = 0.55f), Color.White.copy(alpha = 0.385f))
            }
            // Reading state inside graphicsLayer only redraws the layer, without recomposing. For
            // example, with offset 2 and slotPx 150, the pill moves 300px from the start edge. In
            // RTL it is aligned to the right and moves -300px.
            Box(
                Modifier
                    .width(slotWidth)
                    .height(pillHeight)
                    .align(Alignment.CenterStart)
                    .graphicsLayer { translationX = (if (dragging.value) dragIndex.floatValue else offset.value) * slotPx * if (layoutDirection == LayoutDirection.Rtl) -1f else 1f }
                    .clip(shape)
                    .background(selectionGlass)
                    .border(1.dp, Brush.verticalGradient(pillBorder), shape)
                    .testTag("bottom-glass-selection"),
            )
            // Drag detection covers the whole tab row. Keying on slotPx and layout direction
            // restarts it with current measurements.
            Row(
                Modifier
                    .fillMaxSize()
                    .pointerInput(slotPx, layoutDirection) {
                        // Rounds the drag position, so 2.6 settles on 3. A commit to a different
                        // tab snaps offset to the drag point before clearing dragging; otherwise
                        // the pill would flash at the old offset for a frame. The new index then
                        // animates from there via the LaunchedEffect.
                        fun finish(commit: Boolean) {
                            val settled = dragIndex.floatValue.roundToInt().coerceIn(0, 4)
                            scope.launch {
                                if (commit && settled != latestIndex.value) {
                                    // The pill slides on to the new tab from where the drag left it.
                                    offset.snapTo(dragIndex.floatValue)
                                    // The index animation starts only once the caller changes
                                    // active and selectedIndex follows.
                                    latestSelect.value(roots[settled])
                                }
                                dragging.value = false
                            }
                        }
                        // Before layout, slotPx is 0 and dividing by it would break, so no
                        // detector is installed until the key restarts the block. Each drag step
                        // is converted from pixels to slots: 75px at slotPx 150 adds 0.5, reversed
                        // in RTL. The position is clamped to 0..4, and consuming the change keeps
                        // parents from also scrolling.
                        if (slotPx > 0f) detectHorizontalDragGestures(
                            onDragStart = {
                                dragIndex.floatValue = latestIndex.value.toFloat()
                                dragging.value = true
                            },
                            onDragEnd = { finish(commit = true) },
                            onDragCancel = { finish(commit = false) },
                            onHorizontalDrag = { change, amount ->
                                change.consume()
                                dragIndex.floatValue = (
                                    dragIndex.floatValue +
                                        amount / slotPx * if (layoutDirection == LayoutDirection.Rtl) -1f else 1f
                                    ).coerceIn(0f, 4f)
                            },
                        )
                    },
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) { roots.forEachIndexed { index, route ->
                val selected = index == selectedIndex
                // Presses come from the interaction source that selectable feeds, shrinking the
                // tab to 0.93 over 180 ms.
                val pressed = pressInteractions[index].collectIsPressedAsState().value
                val pressScale by animateFloatAsState(
                    targetValue = if (pressed) 0.93f else 1f,
                    animationSpec = tween(180),
                    label = "nav-press-$route",
                )
                // Reuses the overshooting curve so the selected icon grows past 1.07 briefly.
                val iconScale by animateFloatAsState(
                    targetValue = if (selected) 1.07f else 1f,
                    animationSpec = tween(280, easing = CubicBezierEasing(0.22f, 1.30f, 0.32f, 1.0f)),
                    label = "nav-icon-$route",
                )
                // A selected tab lifts the glyph 1dp.
                val iconOffsetY by animateFloatAsState(
                    targetValue = if (selected) -1f else 0f,
                    animationSpec = tween(280),
                    label = "nav-icon-y-$route",
                )
                // Weight 1 gives each tab an equal slot. Scaling inside graphicsLayer leaves
                // layout and the touch area unchanged.
                val pressModifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .graphicsLayer {
                        scaleX = pressScale
                        scaleY = pressScale
                    }
                // With indication set to null, the press scale is the only touch feedback. onClick
                // ignores taps on the tab that is already current.
                val selectedModifier = pressModifier
                    .clip(shape)
                    .selectable(
                        selected = selected,
                        interactionSource = pressInteractions[index],
                        indication = null,
                        role = Role.Tab,
                        onClick = { if (index != latestIndex.value) latestSelect.value(route) },
                    )
                val hitArea = selectedModifier
                    .testTag("bottom-tab-$route")
                val tint = if (selected) activeText else inactiveText
                val label = 10.sp
                Column(
                    hitArea,
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The "center" root is drawn with the "settings" glyph; every other root uses
                    // its own name.
                    val glyphName = if (route == "center") "settings" else route
                    Glyph(
                        glyphName,
                        Modifier
                            .size(23.dp)
                            .graphicsLayer {
                                scaleX = iconScale
                                scaleY = iconScale
                                // Converts the animated -1..0 value from dp to pixels, lifting a
                                // selected glyph up to 1dp.
                                translationY = with(density) { iconOffsetY.dp.toPx() }
                            },
                        tint,
                        if (selected) 2.0f else 1.75f,
                    )
                    Spacer(Modifier.height(6.dp))
                    // getValue throws NoSuchElementException if a root has no entry in names.
                    Text(
                        text = names.getValue(route),
                        modifier = Modifier.padding(horizontal = 1.dp),
                        color = tint,
                        fontSize = label,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        lineHeight = 13.sp,
                        maxLines = if (largeFont) 2 else 1,
                    )
                }
            } }
        }
    }
}
