package com.qualevio.android.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.core.view.WindowCompat
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.text
import com.qualevio.android.media.AudioHub
import com.qualevio.android.media.Reminders
import com.qualevio.android.media.SpeechEngine
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Root composable: applies the theme and system bar appearance, routes notices to the
// snackbar host, and wires the audio, permission and file launchers.
@Composable
fun SwiftApp(
    vm: SwiftViewModel,
) {
    // Only "dark" forces the dark theme and "system" follows the device setting; any other value,
    // including unknown ones, falls back to light.
    val darkTheme = when (vm.theme) {
        "dark" -> true
        "system" -> isSystemInDarkTheme()
        else -> false
    }
    val context = LocalContext.current
    // Runs after every successful composition, so bar icons track theme changes. If the context is
    // not an Activity, the bars are left unchanged.
    SideEffect {
        val activity = context as? Activity
        activity?.window?.let { window ->
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightStatusBars = !darkTheme
                isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    LaunchedEffect(vm.route) {
        focusManager.clearFocus()
        keyboardController?.hide()
    }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The loading snackbar is matched by its text, so this string must stay identical to the one
    // shown below.
    LaunchedEffect(vm.route) {
        if (snackbarHostState.currentSnackbarData?.visuals?.message == "正在加载…") snackbarHostState.currentSnackbarData?.dismiss()
    }
    val activeNotice = snackbarHostState.currentSnackbarData
    // Every snackbar, whatever its duration, is closed after 4 seconds. Keying on the current data
    // restarts the timer for each new snackbar.
    LaunchedEffect(activeNotice) { activeNotice?.let { data -> kotlinx.coroutines.delay(4_000); data.dismiss() } }
    // The current snackbar is dismissed first so the loading notice shows at once instead of
    // queuing behind it.
    LaunchedEffect(vm.loadingNotice) { if (vm.loadingNotice) { snackbarHostState.currentSnackbarData?.dismiss(); snackbarHostState.showSnackbar("正在加载…", withDismissAction = true, duration = SnackbarDuration.Short) } }
    // A notice wins over a message. Both are cleared, so a message set at the same time as a
    // notice is dropped.
    LaunchedEffect(vm.notice, vm.message) {
        if (vm.notice.isNotBlank() || vm.message.isNotBlank()) {
            val text = vm.notice.ifBlank { vm.message }
            vm.notice = ""; vm.message = ""
            // Clearing the two keys above restarts this effect. Showing the snackbar in the outer
            // scope keeps that restart from cancelling it.
            scope.launch { showNotice(snackbarHostState, text) }
        }
    }
    // Clearing the error only dismisses the current snackbar when it is error-styled. Other
    // notices stay up.
    LaunchedEffect(vm.error) { val text = vm.error; if (text.isNotBlank()) scope.launch { showNotice(snackbarHostState, text) } else if (snackbarHostState.currentSnackbarData?.visuals is ErrorNotice) snackbarHostState.currentSnackbarData?.dismiss() }
    val engine = remember { SpeechEngine(context) }
    val audioState by AudioHub.state.collectAsState()
    // Holds the last voice request already answered, so returning to "listen" with the same
    // request does not reopen the dialog. Zero or null means no request.
    val handledVoiceRequest = remember { mutableLongStateOf(0L) }
    LaunchedEffect(audioState.voiceRequest, vm.route) {
        if (vm.route != "listen" || (audioState.voiceRequest ?: 0L) <= 0L || audioState.voiceRequest == handledVoiceRequest.longValue) return@LaunchedEffect
        handledVoiceRequest.longValue = audioState.voiceRequest ?: 0L
        vm.error = ""
        vm.dialog = "listen-voices"
    }
    val previewPlaying = remember { mutableStateOf(false) }
    val previewJob = remember { mutableStateOf<Job?>(null) }
    val editPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            Reminders.schedule(context, true)
            Reminders.test(context)
        } else {
            vm.message = "通知权限未开启，可在系统设置中调整"
        }
    }
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) vm.message = "通知权限未开启，可在系统设置中显示播放控制"
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.importDataTransfer(readUriText(context, uri))
    }
    val avatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.uploadAvatar(uri)
    }
    val downloadHandler = createDownloadHandler(vm)
    // On leaving composition, the preview and the speech engine stop. AudioHub playback is not
    // stopped here.
    DisposableEffect(Unit) {
        onDispose {
            previewJob.value?.cancel()
            engine.stop()
        }
    }
    LaunchedEffect(vm.route, vm.busy) {
        // `busy != true` also covers a null busy state. Audio stops on login or closure only once
        // no operation is running.
        if (vm.busy != true && vm.route in setOf("login", "closure")) {
            AudioHub.stop(context)
        }
    }
    LaunchedEffect(vm.route, vm.studyWord.text("id"), vm.mode, vm.studyLoop, vm.studyAuto) {
        previewJob.value?.cancel()
        engine.stop()
        // Previews run only on the study route in auto, loop or listening mode, and never in
        // reverse mode. The previous preview is always cancelled first.
        if (vm.route != "study" || (!vm.studyAuto && !vm.studyLoop && vm.mode != "listening") || vm.mode == "reverse") return@LaunchedEffect
        // When the word or mode changes quickly, the effect restarts during this delay, so only
        // the last word gets spoken.
        delay(150)
        swiftAppPreview(context, engine, scope, previewJob, vm, previewPlaying, vm.studyWord, vm.studyAccent)
    }
    LaunchedEffect(vm.route, audioState.book, audioState.index, audioState.round.text("roundId")) {
        // Player state is copied only when the player is on the book being viewed and holds a real
        // round.
        if (vm.route == "listen" && audioState.book == vm.listeningBook && audioState.round.text("roundId").isNotBlank()) {
            vm.listen = audioState.round
            vm.listenIndex = audioState.index
        }
    }
    LaunchedEffect(vm.route, vm.listeningStartRequest) {
        // Each start request is acted on once. Recompositions with the same request key do
        // nothing.
        if (!vm.consumeListeningStart()) return@LaunchedEffect
        val playerNow = AudioHub.state.value
        // If the same book is already playing, the view adopts the player's round and position
        // instead of restarting playback.
        if (playerNow.playing && playerNow.book == vm.listeningBook) {
            vm.listen = playerNow.round
            vm.listenIndex = playerNow.index
            return@LaunchedEffect
        }
        try {
            // POST_NOTIFICATIONS is a runtime permission from API 33. The request does not wait
            // for an answer, so playback starts whatever the user chooses.
            if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            val bookName = vm.books.firstOrNull { it.text("id") == vm.listeningBook }?.text("name").orEmpty()
            AudioHub.play(context, vm.base, vm.mediaBase, vm.listeningBook, vm.listen, vm.listenIndex, vm.listeningPrefs, bookName)
        } catch (error: Throwable) {
            // Used when the thrown error carries no message.
            vm.error = error.message ?: "无法自动播放，请点击播放重试"
        }
    }
    LaunchedEffect(audioState.error) {
        if (audioState.error.isNotBlank()) vm.error = audioState.error
    }
    // Back is intercepted outside login and home, or whenever focus mode or a dialog is open.
    // Otherwise the system handles it.
    BackHandler(enabled = vm.route !in setOf("login", "home") || vm.pureFocus || vm.dialog.isNotBlank()) {
        // The close-account dialog cannot be dismissed while the closure request is running.
        if (vm.dialog == "close-account" && vm.busy == true) {
            return@BackHandler
        }
        // Back closes the dialog first, then leaves focus mode, and only then navigates.
        if (vm.dialog.isNotBlank()) vm.dialog = "" else if (vm.pureFocus) vm.pureFocus = false else vm.back()
    }
    SwiftTheme(darkTheme = darkTheme) {
        Scaffold(
            containerColor = Background,
            contentWindowInsets = WindowInsets.safeDrawing,
            snackbarHost = {
                SnackbarHost(hostState = snackbarHostState) { data ->
                    val error = data.visuals is ErrorNotice
                    Snackbar(
                        snackbarData = data,
                        containerColor = if (error) Colors.dangerContainer else MaterialTheme.colorScheme.inverseSurface,
                        contentColor = if (error) Colors.onDangerContainer else MaterialTheme.colorScheme.inverseOnSurface,
                        actionColor = MaterialTheme.colorScheme.inversePrimary,
                    )
                }
            },
            bottomBar = {
                if (vm.route in setOf("home", "profile") && !vm.pureFocus && vm.dialog.isBlank()) {
                    // The bottom bar shows only on home and profile, and is hidden in focus mode
                    // or while any dialog is open.
                    GlassBottomNavigation(
                        selected = vm.route,
                        onSelect = vm::open,
                        onListen = vm::openListening,
                    )
                }
            },
        ) { padding ->
            val modifier = Modifier.padding(padding)
            // Entering content takes 520 ms. The outgoing page fades in 380 ms, so it is gone
            // before its slide ends.
            AnimatedContent(
                targetState = vm.route,
                modifier = modifier.fillMaxSize(),
                transitionSpec = {
                    (fadeIn(animationSpec = tween(520)) + slideIntoContainer(
                        AnimatedContentTransitionScope.SlideDirection.Left,
                        animationSpec = tween(520),
                    ) + scaleIn(
                        initialScale = 0.97f,
                        animationSpec = tween(
                            durationMillis = 520,
                            easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f),
                        ),
                    )) togetherWith (fadeOut(animationSpec = tween(380)) + slideOutOfContainer(
                        AnimatedContentTransitionScope.SlideDirection.Left,
                        animationSpec = tween(520),
                    ) + scaleOut(
                        targetScale = 0.99f,
                        animationSpec = tween(
                            durationMillis = 420,
                            easing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f),
                        ),
                    ))
                },
                label = "route-transition",
            ) { path ->
                when (path) {
                    "login" -> LoginPage(vm)
                    "home" -> HomePage(vm)
                    "listen" -> ListenPage(
                        vm,
                        engine,
                        AudioHub.controller,
                        scope,
                        onImportLyrics = {
                        com.squirrel.downloader.DocumentPicker.pickAny(MIME_LYRICS, context, importLauncher)
                    },
                        previewPlaying = previewPlaying,
                        onStop = { AudioHub.stop(context) },
                    )
                    "study" -> StudyPage(vm, engine, scope, previewPlaying)
                    "settings" -> SettingsPage(
                        vm,
                        engine,
                        scope,
                        previewPlaying,
                        onAvatar = {
                        com.squirrel.downloader.DocumentPicker.pickAvatar(context, avatarLauncher)
                    },
                    )
                    "data" -> DataTransferPage(
                        vm,
                        onImport = {
                        com.squirrel.downloader.DocumentPicker.pickNote(context, importLauncher)
                    },
                    )
                    "profile" -> ProfilePage(vm, avatarLauncher)
                    "about" -> AboutPage(vm)
                    "privacy" -> LegalPage(vm, false)
                    "termsPage" -> LegalPage(vm, true)
                    "tutorial" -> TutorialPage(vm)
                    "check" -> CheckPage(vm)
                    "closure" -> ClosurePage(vm)
                    "quiz" -> QuizPage(vm)
                    "videoPractice" -> VideoPracticePage(vm, audioState.videoPlaying)
                    "microphone" -> LoadingPage(vm)
                    else -> HomePage(vm)
                }
            }
        }
        // Drawn after the Scaffold, so the dialog sits above the page and the snackbar.
        if (vm.dialog == "listen-voices") ListenVoiceDialog(vm) { vm.dialog = "" }
        LaunchedEffect(vm.dialog, vm.route) {
            // On settings, dialog "c" acts as a one-shot request for notification permission. It
            // is reset at once so the request is not launched again.
            if (vm.dialog == "c" && vm.route == "settings") {
                editPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                vm.dialog = ""
            }
        }
        // Keyed on Unit, so registration happens once, on first composition.
        LaunchedEffect(Unit) { com.squirrel.downloader.DownloadCoordinator.register(downloadHandler) }
    }
}
