/*
 * Holds shared Compose styling for screens. It has gradients and corner shapes, a press-scale
 * modifier, a string-keyed accent colour, and three composables that build on one another.
 * accentFor supplies the default tint for AccentIcon and SectionHeading. SectionHeading places an
 * AccentIcon beside its title. PageBanner uses the tools gradient and cardShape.
 */
package com.qualevio.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared brushes and shapes, built once and reused across screens.
 */
object VisualDesign {
    val Brand = Brush.linearGradient(listOf(Color(0xFF635BFF), Color(0xFF8B5CF6), Color(0xFF2F80ED)))
    /**
     * Two-stop gradient used as the PageBanner background.
     */
    val tools = Brush.linearGradient(listOf(Color(0xFF5B8DEF), Color(0xFF5B5FEF)))
    val cardShape = RoundedCornerShape(22.dp)
    val controlShape = RoundedCornerShape(14.dp)
}

/**
 * Must be called during composition. It watches the source's pressed state and animates the scale
 * to 0.982 over 110 ms while pressed, then back to 1 on release. graphicsLayer scales only the
 * drawing, so layout size and neighbours stay unchanged.
 */
@Composable
fun Modifier.pressFeedback(source: InteractionSource): Modifier {
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.982f else 1f,
        animationSpec = tween(110),
        label = "press"
    )
    return graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

/**
 * Exact, case-sensitive match on the icon name. Any other name, including an empty one, falls back
 * to blue.
 */
fun accentFor(icon: String): Color = when (icon) {
    "clock", "stats", "security" -> amber
    "help", "mail", "download" -> teal
    "adventure", "weak", "learn_head" -> violet
    else -> blue
}

/**
 * A rounded 44dp tile by default. A solid tile fills with the tint and draws a white glyph.
 * Otherwise the tile is the tint at 12% alpha with a tinted glyph.
 */
@Composable
fun AccentIcon(
    icon: String,
    tint: Color = accentFor(icon),
    size: Dp = 44.dp,
    solid: Boolean = false
) {
    Box(
        Modifier
            .size(size)
            .background(if (solid) tint else tint.copy(alpha = 0.12f), RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.Center
    ) {
        // The glyph is 52% of the tile, so a 44dp tile gets a 22.88dp glyph.
        Glyph(icon, Modifier.size(size * .52f), if (solid) Color.White else tint, 1.9f)
    }
}

/**
 * The icon's tint follows accentFor unless the caller passes one.
 */
@Composable
fun SectionHeading(
    title: String,
    caption: String = "",
    icon: String,
    tint: Color = accentFor(icon)
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AccentIcon(icon, tint, 44.dp)
        // Weight 1 gives the text all width left after the icon and the 12dp gap, so long titles
        // wrap instead of pushing the icon off.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, color = textInk, fontSize = 18.sp, lineHeight = 25.sp, fontWeight = FontWeight.Bold)
            // A blank caption is skipped, so no empty text row adds height.
            if (caption.isNotBlank()) {
                Text(caption, color = textMuted, fontSize = 12.sp, lineHeight = 19.sp)
            }
        }
    }
}

/**
 * Unlike SectionHeading, the caption is always drawn, even when empty.
 */
@Composable
fun PageBanner(title: String, caption: String, icon: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(VisualDesign.tools, VisualDesign.cardShape)
            .padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 52dp translucent white tile holds a 28dp white glyph on the gradient.
        Box(
            Modifier
                .size(52.dp)
                .background(Color.White.copy(alpha = .16f), RoundedCornerShape(17.dp)),
            contentAlignment = Alignment.Center
        ) {
            Glyph(icon, Modifier.size(28.dp), Color.White)
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
            Text(caption, color = Color.White.copy(alpha = .86f), fontSize = 12.sp, lineHeight = 20.sp)
        }
    }
}
