/*
 * Draws a 26dp strip of 65 rounded bars that pulse while sound is audible. One infinite transition
 * drives a shared phase from 0 to 1400 over 1400 ms. Each bar shifts that phase by its own offset,
 * folds it into an eased rise-and-fall, and scales its fixed height by the result. When not
 * audible, every bar is a flat 3dp. When animation is off, each bar stays at its full fixed
 * height.
 */
package com.qualevio.android.ui

import android.animation.ValueAnimator
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ListeningWave(audible: Boolean, modifier: Modifier = Modifier, animate: Boolean = ValueAnimator.areAnimatorsEnabled()) {
    // Phase stays 0 whenever the bars are still, so the transition only runs while it is needed.
    val phase = if (audible && animate) {
        rememberInfiniteTransition("listening-wave").animateFloat(
            0f, 1400f, infiniteRepeatable(tween(1400, easing = LinearEasing)), label = "wave-phase"
        ).value
    } else 0f
    // Remembered so the curve is not rebuilt on every frame.
    val easing = remember { CubicBezierEasing(0.42f, 0f, 0.58f, 1f) }
    Canvas(modifier.fillMaxWidth().height(26.dp).clipToBounds()) {
        val barWidth = 3.dp.toPx()
        repeat(65) { index ->
            // Triangle wave in [0, 1], offset per bar
            val cycle = ((phase + (index + 1) % 11 * 110f) / 700f) % 2f
            // Cycle lies in [0, 2). Values above 1 are mirrored, so one 1400-unit phase period is
            // one rise and one fall. Offsets repeat every 11 bars.
            val eased = if (cycle <= 1f) easing.transform(cycle) else easing.transform(2f - cycle)
            // The 0.25 floor keeps animated bars at least a quarter of their height.
            var env = if (animate) 0.25f + eased * 0.75f else 1f
            // With n = index + 1, the height is 6 + (17n + n²) % 25 dp, in 6..30. For example, n=1
            // gives 6 + 18 = 24dp and n=2 gives 6 + 13 = 19dp.
            val peak = if (audible) (6 + ((index + 1) * 17 + (index + 1) * (index + 1)) % 25).dp.toPx() * env else 3.dp.toPx()
            // Bar 0 starts at x=0 and bar 64 ends flush with the right edge. The y value centres
            // each bar vertically.
            drawRoundRect(Color(0xFF8DB2EE), Offset(index * (size.width - barWidth) / 64f, (size.height - peak) / 2f), Size(barWidth, peak), CornerRadius(8.dp.toPx()))
        }
    }
}
