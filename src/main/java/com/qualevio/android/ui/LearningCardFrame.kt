/*
 * Draws a fixed-height, rounded, bordered card whose caller-supplied column content scrolls inside
 * it, with the scroll reset to the top each time resetKey changes. The card takes all the height
 * its parent gives, or a fixed default when that height is unbounded.
 */
package com.qualevio.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun LearningCardFrame(
    modifier: Modifier,
    tag: String,
    resetKey: Any,
    content: @Composable ColumnScope.() -> Unit
) {
    // Scroll back to the top whenever resetKey changes so a previous card's scroll
    // offset does not carry over.
    val scroll = rememberScrollState()
    LaunchedEffect(resetKey) { scroll.scrollTo(0) }
    // The tag is applied to the outer box, so tests find the whole card under the caller's tag.
    BoxWithConstraints(modifier.fillMaxWidth().testTag(tag)) {
        // In an unbounded parent, such as a vertically scrolling list, maxHeight is infinite and
        // gives no usable size, so the card falls back to a fixed height.
        val cardHeight = if (constraints.hasBoundedHeight) maxHeight else 471.dp
        Surface(
            modifier = Modifier.fillMaxWidth().height(cardHeight),
            shape = RoundedCornerShape(24.dp),
            color = surface,
            tonalElevation = 0.dp,
            shadowElevation = 3.dp,
            border = BorderStroke(0.5.dp, border)
        ) {
            // Padding comes after verticalScroll, so it lies inside the scrolled content; the
            // 20.dp bottom gap appears only once the content is scrolled to its end.
            Column(
                Modifier.verticalScroll(scroll).padding(
                    start = 16.dp,
                    top = 14.dp,
                    end = 16.dp,
                    bottom = 20.dp
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = content
            )
        }
    }
}
