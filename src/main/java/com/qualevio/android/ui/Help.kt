/*
 * Renders small help icons in Compose by reading SVG-like shape records from a bundled JSON asset
 * and replaying them on a Canvas. HelpGlyph loads the asset, picks the named icon's shape list and
 * draws each entry as a stroked path, circle or rounded rectangle, with floatAttr turning
 * attribute text into numbers.
 */
package com.qualevio.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.PathParser
import com.qualevio.android.data.objectAt
import com.qualevio.android.data.rows
import com.qualevio.android.data.text
import org.json.JSONObject

// Draws a help icon from the shapes listed in help-icons.json; falls back to the "help" icon.
@Composable
private fun HelpGlyph(name: String, modifier: Modifier = Modifier, color: Color = textMuted) {
    val context = LocalContext.current
    // Keyed on context, so the asset is read and parsed once rather than on every recomposition.
    val root = remember(context) {
        context.assets.open("help-icons.json").bufferedReader().use { JSONObject(it.readText()) }
    }
    // If the "help" list is also empty, the canvas stays blank.
    val nodes = rows(root, name).ifEmpty { rows(root, "help") }
    Canvas(modifier.size(20.dp)) {
        // Icon shapes are defined on a 24x24 grid.
        val scaleX = size.width / 24f
        // Example: 20.dp at density 2 is 40px, so each axis scales by 40/24 ≈ 1.67.
        val scaleY = size.height / 24f
        // Scaling about the origin keeps shape coordinates in grid units, so the 1.65 stroke width
        // scales with the icon too.
        scale(scaleX, scaleY, Offset.Zero) {
            val stroke = Stroke(width = 1.65f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            nodes.forEach { node ->
                val attrs = node.objectAt("attrs")
                // Tags other than path, circle and rect are skipped without error.
                when (node.text("tag")) {
                    "path" -> drawPath(
                        PathParser.createPathFromPathData(attrs.text("d")).asComposePath(),
                        color,
                        style = stroke
                    )
                    "circle" -> drawCircle(
                        color,
                        radius = attrs.floatAttr("r"),
                        center = Offset(attrs.floatAttr("cx"), attrs.floatAttr("cy")),
                        style = stroke
                    )
                    "rect" -> drawRoundRect(
                        color = color,
                        topLeft = Offset(attrs.floatAttr("x"), attrs.floatAttr("y")),
                        size = Size(attrs.floatAttr("width"), attrs.floatAttr("height")),
                        cornerRadius = CornerRadius(attrs.floatAttr("rx")),
                        style = stroke
                    )
                }
            }
        }
    }
}

/**
 * Text that does not parse as a float yields 0f, so a rect with no usable rx gets square corners.
 */
private fun JSONObject.floatAttr(name: String): Float = text(name).toFloatOrNull() ?: 0f
