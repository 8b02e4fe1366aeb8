package com.qualevio.android.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.text
import com.qualevio.android.media.AudioHub
import com.qualevio.android.media.AudioState
import com.qualevio.android.media.SpeechEngine
import kotlinx.coroutines.CoroutineScope

@Composable
fun swiftAppContent(
    model: SwiftViewModel,
    snackbarState: SnackbarHostState,
    context: Context,
    audioState: State<AudioState>,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    engine: SpeechEngine,
    scope: CoroutineScope,
    secondLauncher: ManagedActivityResultLauncher<*, *>,
    thirdLauncher: ManagedActivityResultLauncher<*, *>,
    fourthLauncher: ManagedActivityResultLauncher<*, *>,
    extraContent: @Composable () -> Unit,
    activeReadAloud: MutableState<Boolean>,
    activeReadText: MutableState<Boolean>,
) {
    val glassBackdropState = key(model.route) { rememberGlassBackdrop() }
    val showsBottomNavigation = showsBottomNavigation(model.route, model.pureFocus)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            topBar = { if (!model.pureFocus) AppHeader(model) },
            bottomBar = {
                Column(
                    modifier = Modifier.background(surface).then(
                        if (model.route == "listen" && !showsBottomNavigation) {
                            Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom))
                        } else Modifier,
                    ).imePadding(),
                ) {
                    if (model.route in setOf("study", "listen")) {
                        DividerLine()
                        if (model.route == "study") StudyActions(model) else {
                            val audio = audioState.value
                            ListenActions(model, audio.playing, audio.audible, remember(audioState, context, launcher, model) { { swiftAppLaunchListen(context, launcher, model, audioState) } }, remember(audioState, context, model) { { delta: Int -> swiftAppSkipListen(context, model, audioState, delta) } })
                        }
                    }
                }
            },
            containerColor = MaterialTheme.colorScheme.background,
            contentWindowInsets = WindowInsets.safeDrawing,
        ) { padding ->
            swiftAppScaffoldBody(model, showsBottomNavigation, glassBackdropState, snackbarState, context, engine, scope, secondLauncher, thirdLauncher, fourthLauncher, extraContent, activeReadAloud, activeReadText, padding)
        }
        if (showsBottomNavigation) BottomNavigation(model, glassBackdropState, Modifier.align(Alignment.BottomCenter).imePadding())
    }
    if (model.dialog.isNotBlank()) AppDialogs(model, snackbarState, remember(model, context) { { index: Int -> val audio = AudioHub.state.value; if (audio.playing && audio.book == model.listeningBook) AudioHub.select(context, index) else { AudioHub.stop(context); model.selectListen(index) } } })
}

// Starts playback of the current listening book, or pauses it when already playing.
private fun swiftAppLaunchListen(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>, model: SwiftViewModel, audioState: State<AudioState>) {
    if (!audioState.value.playing) {
        if (Build.VERSION.SDK_INT >= 33) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        AudioHub.play(context, model.base, model.mediaBase, model.listeningBook, model.listen, model.listenIndex, model.listeningPrefs, model.books.firstOrNull { it.text("id") == model.listeningBook }?.text("name").orEmpty())
    } else {
        AudioHub.command(context, "pause")
    }
}

// Skips through the playing audio, or moves the listening position when stopped.
private fun swiftAppSkipListen(context: Context, model: SwiftViewModel, audioState: State<AudioState>, delta: Int) {
    if (audioState.value.playing) AudioHub.command(context, if (delta > 0) "next" else "previous")
    else {
        AudioHub.stop(context)
        model.skipListen(delta)
    }
}
