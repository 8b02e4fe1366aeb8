/*
 * Pairs a graphics layer with an origin offset held in Compose state, so composables reading the
 * origin recompose when it changes.
 */
package com.qualevio.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

class GlassBackdropState(val layer: GraphicsLayer) {
    var origin by mutableStateOf(Offset.Zero)
}
