/*
 * Draws small line icons in Compose from named lists of SVG-style path strings. Glyph looks a name
 * up in glyphPaths, turns each string into an Android Path with PathParser, and strokes it on a
 * Canvas scaled from a 24-unit box to the canvas size. The only shared state is the constant map,
 * and the strings are parsed again on each draw pass.
 */
package com.qualevio.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.dp
import androidx.core.graphics.PathParser

/**
 * Each name maps to one or more path strings, and each string is drawn as its own stroke. A single
 * string can still hold several subpaths, since every M or m starts a new one, so splitting a
 * glyph across list entries only changes how it is grouped.
 */
private val glyphPaths = mapOf(
    "check" to listOf("m5 12 4 4L19 6"),
    "refresh" to listOf("M20 7v5h-5 M20 12a8 8 0 1 0-2 5 M20 7l-3-3"),
    "approx" to listOf("M4 9c3-5 5 5 8 0s5 5 8 0 M4 15c3-5 5 5 8 0s5 5 8 0"),
    "sparkle" to listOf("m12 3 2.5 6.5L21 12l-6.5 2.5L12 21l-2.5-6.5L3 12l6.5-2.5Z"),
    "appearance" to listOf("M12 3v2M12 19v2M3 12h2M19 12h2M5.6 5.6 7 7M17 17l1.4 1.4M5.6 18.4 7 17M17 7l1.4-1.4", "M16 12a4 4 0 1 1-8 0 4 4 0 0 1 8 0"),
    "adventure" to listOf("M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20", "m16 8-2.5 5.5L8 16l2.5-5.5Z"),
    "preferences" to listOf("M4 6h16M4 12h16M4 18h16", "M8 3v6M16 9v6M10 15v6"),
    "help" to listOf("M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20", "M9 9a3 3 0 0 1 6 0c0 2-3 2-3 5M12 17h.01"),
    "security" to listOf("m12 2 9 4v6c0 5-9 10-9 10S3 17 3 12V6Z", "m8 12 3 3 5-6"),
    "home" to listOf("M8 2v4M16 2v4", "M4 10h16", "M5 4h14a1 1 0 0 1 1 1v15a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V5a1 1 0 0 1 1-1Z", "m9 15 2 2 4-4"),
    "books" to listOf("M12 6v15", "M12 6C9 4 6 4 3 5v14c3-1 6-1 9 2 3-3 6-3 9-2V5c-3-1-6-1-9 1Z", "M6 8h3M15 8h3"),
    "weak" to listOf("M6 3h12a1 1 0 0 1 1 1v17l-7-4-7 4V4a1 1 0 0 1 1-1Z", "M12 7v4", "M12 14h.01"),
    "tools" to listOf("M8 7V5a2 2 0 0 1 2-2h4a2 2 0 0 1 2 2v2", "M4 7h16a1 1 0 0 1 1 1v11a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V8a1 1 0 0 1 1-1Z", "M3 12h18", "M8 10v4M16 10v4"),
    "stats" to listOf("M4 3v17h17", "m7 15 4-5 4 3 5-7", "M16 6h4v4"),
    "settings" to listOf("M16 7a4 4 0 1 1-8 0 4 4 0 0 1 8 0Z", "M4 21v-2a8 8 0 0 1 16 0v2"),
    "learn_maximize" to listOf("M8 3H3v5 M16 3h5v5 M3 16v5h5 M21 16v5h-5"),
    "learn_minimize" to listOf("M3 8h5V3 M16 3v5h5 M8 21v-5H3 M21 16h-5v5"),
    "learn_settings" to listOf("M12 8a4 4 0 1 0 0 8 4 4 0 0 0 0-8 M9 3h6l1 3 3 1 2 4v3l-3 2-1 3-4 2h-3l-2-3-3-1-2-4v-3l3-2 1-3z"),
    "learn_head" to listOf("M4 14v-3a8 8 0 0 1 16 0v3 M3 12h4v8H3z M17 12h4v8h-4z"),
    "learn_play" to listOf("m9 5 11 7-11 7z"),
    "learn_pause" to listOf("M8 5v14 M16 5v14"),
    "learn_prev" to listOf("M5 5v14 M18 5 7 12l11 7z"),
    "learn_next" to listOf("M19 5v14 M6 5l11 7-11 7z"),
    "learn_eye" to listOf("M2 12s4-7 10-7 10 7 10 7-4 7-10 7S2 12 2 12 M15 12a3 3 0 1 1-6 0 3 3 0 0 1 6 0"),
    "learn_eyeoff" to listOf("m3 3 18 18 M9 5a12 12 0 0 1 3 0c6 0 10 7 10 7a18 18 0 0 1-4 4 M6 6a18 18 0 0 0-4 6s4 7 10 7a12 12 0 0 0 5-1"),
    "learn_list" to listOf("M8 6h13 M8 12h13 M8 18h13 M3 6h.1 M3 12h.1 M3 18h.1"),
    "learn_close" to listOf("m6 6 12 12 M18 6 6 18"),
    "learn_speaker" to listOf("M3 9h4l5-4v14l-5-4H3z M16 8a6 6 0 0 1 0 8 M19 5a10 10 0 0 1 0 14"),
    "learn_down" to listOf("m6 9 6 6 6-6"),
    "chevron" to listOf("m9 5 7 7-7 7"),
    "back" to listOf("m14 5-7 7 7 7"),
    "arrow" to listOf("M5 12h14m-6-6 6 6-6 6"),
    "plus" to listOf("M12 5v14M5 12h14"),
    "download" to listOf("M12 3v12m-5-5 5 5 5-5M4 16v5h16v-5"),
    "mail" to listOf("M3 5h18v14H3Zm0 0 9 7 9-7"),
    "logout" to listOf("M9 4H4v16h5m6-13 5 5-5 5M8 12h12"),
    "clock" to listOf("M12 3a9 9 0 1 0 0 18 9 9 0 0 0 0-18M12 7v5l3 2"),
    "star" to listOf("m12 3 3 6 6 1-4.5 4.5L18 21l-6-3-6 3 1.5-6.5L3 10l6-1Z")
)

/**
 * strokeWidth is given in the 24-unit path space, because it is applied inside the scale below; at
 * 22.dp on a density-2 screen, sx is 44/24 ≈ 1.83, so the default 1.8 becomes about 3.3 px.
 */
@Composable
fun Glyph(name: String, modifier: Modifier = Modifier, color: Color = ink, strokeWidth: Float = 1.8f) {
    // The caller's modifier comes before size(22.dp) in the chain, so a size the caller sets
    // constrains this default.
    Canvas(modifier.size(22.dp)) {
        // Path data is authored on a 24x24 viewport
        val sx = size.width / 24f
        // Width and height are scaled separately, so a non-square canvas stretches the glyph
        // rather than letterboxing it.
        val sy = size.height / 24f
        // Scaling about the top-left corner maps path coordinate 0..24 onto 0..width and 0..height
        // exactly.
        scale(sx, sy, pivot = Offset.Zero) {
            // Unknown names fall back to the "help" glyph
            val paths = glyphPaths[name] ?: glyphPaths["help"]!!
            for (data in paths) {
                // Parsing runs inside the draw lambda on every draw pass; nothing is cached.
                val path = PathParser.createPathFromPathData(data)
                // Paths are stroked, never filled, so closed shapes such as star or security show
                // only their outline.
                drawPath(
                    path.asComposePath(),
                    color = color,
                    style = Stroke(strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            }
        }
    }
}
