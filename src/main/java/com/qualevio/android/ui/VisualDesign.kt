package com.qualevio.android.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Gradients given no offsets span the drawn area diagonally, from top-left to bottom-right.
 */
object VisualDesign {
    val Brand = Brush.linearGradient(listOf(Color(0xFF635BFF), Color(0xFF8B5CF6), Color(0xFF2F80ED)))
    val Tools = Brush.linearGradient(listOf(Color(0xFF5B8DEF), Color(0xFF5B5FEF)))
    val CardShape = RoundedCornerShape(22.dp)
    val ControlShape = RoundedCornerShape(14.dp)
}
