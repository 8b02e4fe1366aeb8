package com.qualevio.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.qualevio.android.SwiftViewModel

@Composable
fun BottomNavigation(model: SwiftViewModel, state: GlassBackdropState? = null, modifier: Modifier = Modifier) {
    // The bar highlights the root of the current route, not the full route.
    val navigationRoot = model.route.navigationRoot()
    // Remembered per model so the bar gets the same callback across recompositions. It reads
    // model.route at tap time, so tapping the root tab from a page nested under it still
    // navigates.
    val open = remember(model) {
        { route: String ->
            // Tapping the route that is already shown does nothing.
            if (route != model.route) model.open(route)
        }
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom))
            .padding(horizontal = 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        GlassNavigationBar(
            currentRoute = navigationRoot,
            onNavigate = open,
            backdropState = state,
        )
    }
}
