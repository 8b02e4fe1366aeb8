/*
 * Provides a popup position provider that places popups independently of their anchor.
 */
package com.qualevio.android.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

// Centers the popup horizontally in the window at a fixed top offset.
private class TopCenteredPopupPositionProvider(private val top: Int) : PopupPositionProvider {
    /**
     * Anchor bounds and layout direction are unused. For example, a window width of 1080 and a
     * popup width of 400 give x = 340. Odd differences are halved by integer division.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ) = IntOffset((windowSize.width - popupContentSize.width) / 2, top)
}
