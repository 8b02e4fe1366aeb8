/*
 * Builds the app's root Compose UI: SwiftApp derives the theme, turns SwiftViewModel fields into
 * snackbars and a top banner, and wires speech preview, background listening, permission and file
 * launchers into effects. It hands these to SwiftAppScaffold, which places the header, the study
 * or listening action bar, the snackbar host and the floating glass navigation over
 * SwiftAppContent. SwiftAppContent animates between screens chosen by the route string. Most
 * control flows one way: the UI writes model fields such as route, dialog, notice and error, and
 * effects keyed on those fields react. Dialogs take precedence over the banner and over the back
 * action.
 */
package com.qualevio.android.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.text
import com.qualevio.android.media.AudioHub
import com.qualevio.android.media.AudioState
import com.qualevio.android.media.Reminders
import com.qualevio.android.media.SpeechEngine
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

// 顶层页面：这些页面的顶部栏不显示返回按钮。
val roots = listOf("home", "books", "weak", "tools", "center")

/**
 * Header titles keyed by route; AppHeader shows "QualeVio" for any route missing here.
 */
val names = mapOf(
    "home" to "今日学习",
    "books" to "我的词库",
    "book" to "词书详情",
    "study" to "单词学习",
    "done" to "本轮完成",
    "listen" to "随身听",
    "weak" to "生词与错题",
    "tools" to "工具中心",
    "center" to "我的",
    "stats" to "学习记录",
    "settings" to "学习设置",
    "profile" to "编辑资料",
    "account" to "账号管理",
    "help" to "帮助与反馈",
    "member" to "会员权益与订单",
    "vocabulary" to "词汇水平基础测试",
    "quiz" to "单元测验",
    "result" to "测验结果",
    "adventure" to "单词冒险",
    "login" to "登录",
    "register" to "创建账号",
    "forgot" to "找回密码",
    "reset" to "设置新密码",
    "closure" to "注销进度",
)

private val pureFocusRoutes = setOf("study", "listen", "quiz", "weak", "result", "adventure")

private fun routeTitle(route: String): String = when (route) {
    "help" -> "使用帮助"
    "notes" -> "同步笔记"
    "reader" -> "同步笔记"
    "closure" -> "注销进度"
    "center" -> "学习数据"
    "account" -> "账号安全"
    "books" -> "更换书籍"
    "quiz" -> "随堂测验"
    "result" -> "测试结果"
    "profile" -> "个人信息"
    "member" -> "珍爱成员"
    "tools" -> "听写与笔记"
    "weak" -> "已划词测"
    "adventure" -> "趣味挑战"
    "done" -> "学习完成"
    "vocabulary" -> "基础词汇与拼写能力评估"
    else -> "沉浸式学习"
}

/**
 * Picks the banner text: null while any dialog is open, otherwise notice if it is non-blank, else
 * error, and null again when that text is one of the progress messages listed below. Example: with
 * dialog "", notice "" and error "X", the result is "X"; with notice "Y" and error "X" it is "Y".
 */
private fun currentFeedbackMessage(model: SwiftViewModel): String? {
    model.dialog.isNotBlank().let { hasDialog ->
        if (hasDialog) return@currentFeedbackMessage null
    }
    // ifBlank gives notice priority, so an error is hidden while a notice is set.
    val rawMessage = model.notice.ifBlank { model.error }
    rawMessage.isBlank()
        .let { blank ->
            if (blank) return@currentFeedbackMessage null
        }
    val message = rawMessage
    // Includes the shared loading text so the "正在加载…" snackbar from SwiftApp is never duplicated
    // in the banner.
    return message.takeUnless { value ->
        value in setOf(
            "加载首页数据…",
            "正在校准档案数据…",
            "已结束",
            "已移入回收筐",
            loadingNoticeText()
        )
    }
}

/**
 * Top banner for the current feedback message. SwiftApp moves any non-blank notice into the
 * snackbar and blanks it at once, so this banner mostly reflects model.error.
 */
@Composable
fun H5Notice(
    host: SnackbarHostState,
    modifier: Modifier = Modifier,
    model: SwiftViewModel
) {
    val message = currentFeedbackMessage(model).orEmpty()
    // A message equal to model.error counts as an error even if notice holds the same text; Info
    // occurs only when the message is blank, which is also when the banner is hidden.
    val severity = when {
        message.isNotBlank() && message == model.error -> FeedbackSeverity.Error
        message.isNotBlank() -> FeedbackSeverity.Success
        else -> FeedbackSeverity.Info
    }
    // Keyed on message and severity, so each new message restarts the 2.4 s timer and cancels the
    // previous one.
    LaunchedEffect(message, severity) {
        // Errors stay until closed; only success messages clear themselves.
        if (severity != FeedbackSeverity.Success) return@LaunchedEffect
        // These two prefixes are exempt from auto-clearing and stay until the close button is
        // pressed.
        if (message.startsWith("读取完成") || message.startsWith("听写导入已取消")) return@LaunchedEffect
        delay(2_400)
        // Each field is cleared only if it still holds this text, so a newer message written
        // during the delay is not wiped.
        model.notice.takeIf { it == message }?.let { model.notice = "" }
        model.error.takeIf { it == message }?.let { model.error = "" }
    }
    AnimatedVisibility(
        visible = message.isNotBlank(),
        modifier = modifier.padding(10.dp),
        enter = slideInVertically { -it / 2 } + fadeIn(),
        exit = slideOutVertically { -it / 2 } + fadeOut()
    ) {
        // Capped at 600dp and wrapped to its content, so short messages do not stretch across
        // tablets.
        Surface(
            modifier = Modifier.widthIn(max = 600.dp).wrapContentWidth(),
            shape = RoundedCornerShape(16.dp),
            color = when (severity) {
                FeedbackSeverity.Error -> Red
                FeedbackSeverity.Success -> Teal
                FeedbackSeverity.Info -> Color(red = 0.203f, green = 0.278f, blue = 0.368f)
            },
            contentColor = White,
            shadowElevation = 8.dp
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(
                    if (severity == FeedbackSeverity.Error) Icons.Outlined.Info else Icons.AutoMirrored.Outlined.VolumeUp,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                Text(
                    message,
                    modifier = Modifier.weight(1f),
                    color = White,
                    style = MaterialTheme.typography.labelLarge
                )
                // Clears both fields so currentFeedbackMessage cannot fall back from notice to a
                // stale error.
                SmallButton(
                    "关闭",
                    { model.notice = ""; model.error = "" },
                    icon = Icons.Outlined.Close
                )
            }
        }
    }
}

/**
 * Colour class for the banner; computed in H5Notice from which model field the message came from.
 */
enum class FeedbackSeverity { Error, Success, Info }

// The loading text belongs to the snackbar that SwiftApp shows, never to the banner.
private fun loadingNoticeText(): String = "正在加载…"

/**
 * Scrollable page body below the top bar; picks the screen for model.route and overlays the
 * banner.
 */
@Composable
private fun SwiftAppContent(
    padding: PaddingValues,
    model: SwiftViewModel,
    glassEnabled: Boolean,
    backdrop: GlassBackdropState,
    snackbar: SnackbarHostState,
    context: Context,
    engine: SpeechEngine,
    scope: CoroutineScope,
    avatarPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    reminderPermission: ManagedActivityResultLauncher<String, Boolean>,
    importPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    toolsAction: (JSONObject, String) -> Unit,
    preview: (JSONObject, String) -> Unit
) {
    val scroll = rememberScrollState()
    // Back to the top whenever the screen, its page or the quiz question changes.
    LaunchedEffect(
        model.route,
        model.bookPage,
        model.weakPage,
        if (model.route == "quiz") model.quizIndex else -1
    ) {
        // Outside the quiz the last key stays at -1, so quizIndex changes on other routes never
        // reset the scroll.
        scroll.scrollTo(0)
    }
    // consumeWindowInsets marks the Scaffold padding as used, so the imePadding below adds only
    // the part of the keyboard not already covered.
    Box(modifier = Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding)) {
        // glassEnabled is the showsBottomNavigation flag; when set, the extra bottom padding lets
        // the last content scroll clear of the navigation bar drawn over it. Study and listen are
        // not wrapped in the vertical scroll.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(if (glassEnabled) Modifier.glassBackdropSource(backdrop) else Modifier)
                .background(MaterialTheme.colorScheme.background)
                .imePadding()
                .then(if (setOf("study", "listen").contains(model.route)) Modifier else Modifier.verticalScroll(scroll))
                .padding(horizontal = 20.dp)
                .padding(
                    top = if (model.pureFocus) 12.dp else 20.dp,
                    bottom = if (glassEnabled) glassNavigationHeight() + 40.dp else 24.dp
                ),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Every route change, back navigation included, uses the same motion: the new screen
            // fades in over 520 ms while sliding in from the right and growing from 97 % scale;
            // the old one fades out faster (380 ms), slides left and shrinks to 99 %.
            AnimatedContent(
                targetState = model.route,
                modifier = Modifier.fillMaxSize(),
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
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Routes not listed here render an empty page rather than failing.
            when (path) {
                "login", "register", "forgot", "reset" -> AuthScreen(model)
                "home" -> HomeScreen(model)
                "books" -> BooksScreen(model)
                "book" -> BookScreen(model) { w, accent -> preview(w, accent) }
                "study" -> StudyScreen(model) { w, accent -> preview(w, accent) }
                "done" -> DoneScreen(model)
                "listen" -> ListenScreen(model)
                "weak" -> WeakScreen(model)
                "quiz" -> QuizScreen(model)
                "result" -> ResultScreen(model)
                "vocabulary" -> Panel {
                    Heading(
                        "了解你的基础词汇水平",
                        "基于当前官方题库，包括释义选择与拼写。结果为基础估算，不是标准化考试成绩。"
                    )
                    // Disabled while busy so a second tap cannot start a duplicate quiz.
                    Primary("开始测试", { model.startQuiz("vocabulary") }, enabled = !model.busy)
                }
                "center" -> CenterScreen(model)
                "profile" -> ProfileScreen(model) { avatarPicker.launch(arrayOf("image/png", "image/jpeg")) }
                "settings" -> SettingsScreen(
                    model,
                    {
                        // From API 33 posting notifications needs a runtime grant, so scheduling
                        // waits for reminderPermission's callback in SwiftApp; older versions
                        // schedule and send a test at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            reminderPermission.launch("android.permission.POST_NOTIFICATIONS")
                        } else {
                            // The third callback below calls schedule with false; this path passes
                            // true and then sends a test reminder.
                            Reminders.schedule(context, true)
                            Reminders.test(context)
                        }
                    },
                    { Reminders.test(context) },
                    { Reminders.schedule(context, false) }
                )
                "stats" -> StatsScreen(model)
                "account" -> AccountScreen(model)
                "help" -> HelpScreen(model)
                "member" -> MemberScreen(model)
                "tools" -> ToolsScreen(
                    model,
                    {
                        // application/octet-stream is included because providers use it for files
                        // whose type they do not recognise, which would otherwise be greyed out in
                        // the picker.
                        importPicker.launch(
                            arrayOf(
                                "text/plain",
                                "text/csv",
                                "application/vnd.ms-excel",
                                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                                "application/octet-stream"
                            )
                        )
                    },
                    toolsAction
                )
                "adventure" -> AdventureScreen(model)
                "closure" -> Panel {
                    // Any status other than COMPLETED or FAILED, including a missing one, is shown
                    // as still in progress.
                    val status = model.content.text("status")
                    Heading(
                        "账号注销进度",
                        when (status) {
                            "COMPLETED" -> "注销已完成，相关数据已清理。"
                            "FAILED" -> "注销清理暂未完成，请稍后重试或联系支持。"
                            else -> "注销申请已提交，正在清理账号数据。"
                        }
                    )
                    // Both actions are disabled while busy, so a refresh and a retry cannot
                    // overlap.
                    SmallButton("刷新状态", { model.reload() }, enabled = !model.busy)
                    if (model.content.text("status") == "FAILED") {
                        // Retry appears only after a failed cleanup.
                        SmallButton("重试清理", { model.retryClosure() }, enabled = !model.busy)
                    }
                    SmallButton("返回登录", { model.open("login") })
                }
                else -> {}
            }
            }
            }
        }
        // Matches the dialog check in currentFeedbackMessage, so the banner never sits over a
        // dialog.
        if (model.dialog.isBlank()) {
            H5Notice(snackbar, Modifier.align(Alignment.TopCenter), model)
        }
    }
}

// Root composable: applies the theme and system bar appearance, routes notices to the
// snackbar host, and wires the audio, permission and file launchers.
@Composable
fun SwiftApp(
    vm: SwiftViewModel,
) {
    // Any theme value other than "dark" or "system" gives the light theme.
    val darkTheme = when (vm.theme) {
        "dark" -> true
        "system" -> isSystemInDarkTheme()
        else -> false
    }
    val context = LocalContext.current
    // SideEffect runs after every successful recomposition, so the bar icons follow theme changes;
    // light bar appearance means dark icons on a light background. If the context is not an
    // Activity nothing happens.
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
    // Leaving a route drops focus and hides the keyboard so it does not carry over to the next
    // screen.
    LaunchedEffect(vm.route) {
        focusManager.clearFocus()
        keyboardController?.hide()
    }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(vm.route) {
        // A pending loading snackbar belongs to the previous route and is dismissed on navigation.
        if (snackbarHostState.currentSnackbarData?.visuals?.message == "正在加载…") snackbarHostState.currentSnackbarData?.dismiss()
    }
    val activeNotice = snackbarHostState.currentSnackbarData
    // Each snackbar is dismissed after 4 s whatever its duration; keying on the data restarts the
    // timer when a new one replaces it.
    LaunchedEffect(activeNotice) { activeNotice?.let { data -> kotlinx.coroutines.delay(4_000); data.dismiss() } }
    // showSnackbar waits for the current snackbar to finish, so the current one is dismissed first
    // to show the loading text immediately.
    LaunchedEffect(vm.loadingNotice) { if (vm.loadingNotice) { snackbarHostState.currentSnackbarData?.dismiss(); snackbarHostState.showSnackbar("正在加载…", withDismissAction = true, duration = SnackbarDuration.Short) } }
    LaunchedEffect(vm.notice, vm.message) {
        if (vm.notice.isNotBlank() || vm.message.isNotBlank()) {
            val text = vm.notice.ifBlank { vm.message }
            // Blanking both fields lets the same text trigger again later, but it also changes
            // this effect's keys and cancels its coroutine; the snackbar is therefore shown from
            // the outer scope, which survives the restart.
            vm.notice = ""; vm.message = ""
            scope.launch { showNotice(snackbarHostState, text) }
        }
    }
    // Errors are not blanked here; they stay on the model. When vm.error becomes blank, only a
    // snackbar of the ErrorNotice kind is dismissed, leaving other notices alone.
    LaunchedEffect(vm.error) { val text = vm.error; if (text.isNotBlank()) scope.launch { showErrorNotice(snackbarHostState, text) } else if (snackbarHostState.currentSnackbarData?.visuals is ErrorNotice) snackbarHostState.currentSnackbarData?.dismiss() }
    val engine = remember { SpeechEngine(context) }
    val playerState = AudioHub.state.collectAsState()
    val audioState by playerState
    // Holds the last voiceRequest already answered, so each request opens the voice dialog once.
    val handledVoiceRequest = remember { mutableLongStateOf(0L) }
    LaunchedEffect(audioState.voiceRequest, vm.route) {
        // Example: request 5 arriving on home is ignored; opening listen restarts the effect
        // through the route key, 5 differs from 0 and the dialog opens; later recompositions with
        // 5 do nothing. Null or non-positive ids are ignored.
        if (vm.route != "listen" || (audioState.voiceRequest ?: 0L) <= 0L || audioState.voiceRequest == handledVoiceRequest.longValue) return@LaunchedEffect
        handledVoiceRequest.longValue = audioState.voiceRequest ?: 0L
        vm.error = ""
        vm.dialog = "listen-voices"
    }
    // The preview and the import launcher below use the model and the engine under these names.
    val model = vm
    val speechEngine = engine
    val previewScope = rememberCoroutineScope()
    var previewJob by remember { mutableStateOf<Job?>(null) }
    var previewPlaying by remember { mutableStateOf(false) }

    // A null URI means the picker was cancelled and nothing is imported.
    val pickFile = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            model.importFile(uri, documentName(context, uri))
        }
    }

    // Plays the word once; on the study screen with looping on, repeats it after a pause.
    fun preview(word: JSONObject, accent: String) {
        // Captures the model once; the loop below reads route and studyLoop from it on every pass.
        val activeModel = model
        // Stops background listening, the previous preview job and the engine first, so only one
        // voice plays at a time.
        AudioHub.stop(context)
        previewJob?.cancel()
        speechEngine.stop()
        previewJob = previewScope.launch {
            previewPlaying = true
            try {
                speechEngine.word(word, accent, activeModel.mediaBase)
                // Example: with studyLoop on, the word repeats every 1.2 s plus its playback time
                // until the user leaves study or turns looping off.
                while (activeModel.route == "study" && activeModel.studyLoop) {
                    delay(1200)
                    // Rechecked after the pause because the route or loop setting may have changed
                    // during the delay.
                    if (!(activeModel.route == "study" && activeModel.studyLoop && isActive)) break
                    speechEngine.word(word, accent, activeModel.mediaBase)
                }
            } catch (error: Exception) {
                // Cancellation from a newer preview or from the effects below ends quietly instead
                // of being reported as an error.
                if (error is CancellationException) return@launch
                // Exceptions without a message fall back to a generic playback error.
                activeModel.setError(error.message ?: "播放失败")
            } finally {
                // Runs on cancellation too, so the playing flag is always reset.
                previewPlaying = false
            }
        }
    }

    // Reminder permission result: on grant, schedule and send a test; on denial the message goes
    // through the snackbar effect above.
    val reminderPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            Reminders.schedule(context, true)
            Reminders.test(context)
        } else {
            vm.message = "通知权限未开启，可在系统设置中调整"
        }
    }
    // Used before listening playback; a denial only shows a hint and does not stop playback.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) vm.message = "通知权限未开启，可在系统设置中显示播放控制"
    }
    val avatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.uploadAvatar(uri)
    }
    val downloadHandler = createDownloadHandler(vm)
    // When SwiftApp leaves the composition, the preview coroutine and the engine are stopped.
    DisposableEffect(Unit) {
        onDispose {
            previewJob?.cancel()
            engine.stop()
        }
    }
    LaunchedEffect(vm.route, vm.busy) {
        // Audio stops on login or closure only once
        // no operation is running.
        if (!vm.busy && vm.route in setOf("login", "closure")) {
            AudioHub.stop(context)
        }
    }
    // Any change of route, word, mode or loop/auto flag first stops the running preview; autoplay
    // then runs only on study when auto, loop or listening mode is on, and never in reverse mode.
    LaunchedEffect(vm.route, vm.studyWord.text("id"), vm.mode, vm.studyLoop, vm.studyAuto) {
        previewJob?.cancel()
        engine.stop()
        if (vm.route != "study" || (!vm.studyAuto && !vm.studyLoop && vm.mode != "listening") || vm.mode == "reverse") return@LaunchedEffect
        // If another key changes within these 150 ms, the effect restarts and this preview is
        // cancelled before it speaks.
        delay(150)
        preview(vm.studyWord, vm.studyAccent)
    }
    LaunchedEffect(vm.route, audioState.book, audioState.index, audioState.round.text("roundId")) {
        // Copies the player's round and position into the model only for the same book and a round
        // with a non-blank id, so the listen screen follows the player's progress.
        if (vm.route == "listen" && audioState.book == vm.listeningBook && audioState.round.text("roundId").isNotBlank()) {
            vm.listen = audioState.round
            vm.listenIndex = audioState.index
        }
    }
    LaunchedEffect(vm.route, vm.listeningStartRequest) {
        // Continues only when consumeListeningStart returns true.
        if (!vm.consumeListeningStart()) return@LaunchedEffect
        val playerNow = AudioHub.state.value
        // If the same book is already playing, the model adopts the player's round and position
        // instead of restarting playback.
        if (playerNow.playing && playerNow.book == vm.listeningBook) {
            vm.listen = playerNow.round
            vm.listenIndex = playerNow.index
            return@LaunchedEffect
        }
        try {
            // launch returns without waiting for the user's answer, so playback starts while the
            // permission prompt is still open.
            if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            val bookName = vm.books.firstOrNull { it.text("id") == vm.listeningBook }?.text("name").orEmpty()
            AudioHub.play(context, vm.base, vm.mediaBase, vm.listeningBook, vm.listen, vm.listenIndex, vm.listeningPrefs, bookName)
        } catch (error: Throwable) {
            // Catches Throwable so any start failure becomes a visible error instead of crashing
            // the effect.
            vm.error = error.message ?: "无法自动播放，请点击播放重试"
        }
    }
    LaunchedEffect(audioState.error) {
        // Player errors are copied into vm.error, which drives both the error snackbar and the
        // banner.
        if (audioState.error.isNotBlank()) vm.error = audioState.error
    }
    // Disabled on login and home when no focus mode or dialog is active, so the system handles
    // Back there.
    BackHandler(enabled = vm.route !in setOf("login", "home") || vm.pureFocus || vm.dialog.isNotBlank()) {
        // Back is ignored while account closure is running, so the dialog cannot be dismissed
        // mid-operation.
        if (vm.dialog == "close-account" && vm.busy) {
            return@BackHandler
        }
        // Order matters: close a dialog first, then leave focus mode, and only then navigate back.
        if (vm.dialog.isNotBlank()) vm.dialog = "" else if (vm.pureFocus) vm.pureFocus = false else vm.back()
    }
    SwiftTheme(darkTheme = darkTheme) {
        // ::preview passes the local function, so screens share its single job and engine.
        SwiftAppScaffold(vm, snackbarHostState, context, playerState, notificationPermission, engine, scope, avatarLauncher, reminderPermission, pickFile, downloadHandler, ::preview)
        LaunchedEffect(vm.dialog, vm.route) {
            // The dialog value "c" on settings is used as a one-shot request: it launches the
            // reminder permission and is cleared at once so it fires once.
            if (vm.dialog == "c" && vm.route == "settings") {
                reminderPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                vm.dialog = ""
            }
        }
    }
}

/**
 * Lays out the Scaffold around SwiftAppContent and draws the floating navigation and dialogs above
 * it.
 */
@Composable
fun SwiftAppScaffold(
    model: SwiftViewModel,
    snackbarState: SnackbarHostState,
    context: Context,
    audioState: State<AudioState>,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    engine: SpeechEngine,
    scope: CoroutineScope,
    avatarPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    reminderPermission: ManagedActivityResultLauncher<String, Boolean>,
    importPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    toolsAction: (JSONObject, String) -> Unit,
    preview: (JSONObject, String) -> Unit,
) {
    // Keyed on the route, so each screen gets a fresh backdrop state instead of reusing the
    // previous page's.
    val glassBackdropState = key(model.route) { rememberGlassBackdrop() }
    val showsBottomNavigation = showsBottomNavigation(model.route, model.pureFocus)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            topBar = { if (!model.pureFocus) AppHeader(model) },
            bottomBar = {
                Column(
                    modifier = Modifier.background(surface).then(
                        if (model.route == "listen" && !showsBottomNavigation) {
                            // Without the bottom navigation, the listen action bar pads itself for
                            // the system bars and side cutouts.
                            Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom))
                        } else Modifier,
                    ).imePadding(),
                ) {
                    if (model.route in setOf("study", "listen")) {
                        DividerLine()
                        if (model.route == "study") StudyActions(model) else {
                            val audio = audioState.value
                            // The lambdas are remembered so their identity stays stable across
                            // recompositions; they read audioState.value when invoked, not when
                            // created.
                            ListenActions(model, audio.playing, audio.audible, remember(audioState, context, notificationPermission, model) { { swiftAppLaunchListen(context, notificationPermission, model, audioState) } }, remember(audioState, context, model) { { delta: Int -> swiftAppSkipListen(context, model, audioState, delta) } })
                        }
                    }
                }
            },
            containerColor = MaterialTheme.colorScheme.background,
            contentWindowInsets = WindowInsets.safeDrawing,
            snackbarHost = {
                SnackbarHost(hostState = snackbarState, modifier = Modifier.padding(bottom = if (showsBottomNavigation) glassNavigationHeight() + 14.dp else 0.dp)) { data ->
                    val error = data.visuals is ErrorNotice
                    Snackbar(
                        snackbarData = data,
                        containerColor = if (error) Colors.dangerContainer else MaterialTheme.colorScheme.inverseSurface,
                        contentColor = if (error) Colors.onDangerContainer else MaterialTheme.colorScheme.inverseOnSurface,
                        actionColor = MaterialTheme.colorScheme.inversePrimary,
                    )
                }
            },
        ) { padding ->
            SwiftAppContent(padding, model, showsBottomNavigation, glassBackdropState, snackbarState, context, engine, scope, avatarPicker, reminderPermission, importPicker, toolsAction, preview)
        }
        // Drawn outside the Scaffold, on top of the content, so the glass bar overlays the page.
        if (showsBottomNavigation) BottomNavigation(model, glassBackdropState, Modifier.align(Alignment.BottomCenter).imePadding())
    }
    // Picking an item jumps within the player when this book is already playing; otherwise any
    // other playback stops and only the model's position moves.
    if (model.dialog.isNotBlank()) AppDialogs(model, snackbarState, remember(model, context) { { index: Int -> val audio = AudioHub.state.value; if (audio.playing && audio.book == model.listeningBook) AudioHub.select(context, index) else { AudioHub.stop(context); model.selectListen(index) } } })
}

// Starts playback of the current listening book, or pauses it when already playing.
private fun swiftAppLaunchListen(context: Context, notificationPermission: ManagedActivityResultLauncher<String, Boolean>, model: SwiftViewModel, audioState: State<AudioState>) {
    // On API 33+ the notification permission is requested every time playback starts, without
    // waiting for the answer.
    if (!audioState.value.playing) {
        if (Build.VERSION.SDK_INT >= 33) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        AudioHub.play(context, model.base, model.mediaBase, model.listeningBook, model.listen, model.listenIndex, model.listeningPrefs, model.books.firstOrNull { it.text("id") == model.listeningBook }?.text("name").orEmpty())
    } else {
        AudioHub.command(context, "pause")
    }
}

// Skips through the playing audio, or moves the listening position when stopped.
private fun swiftAppSkipListen(context: Context, model: SwiftViewModel, audioState: State<AudioState>, delta: Int) {
    // Only the sign of delta matters while playing: 3 sends one "next", and 0 or less sends
    // "previous". When stopped, the full delta goes to skipListen.
    if (audioState.value.playing) AudioHub.command(context, if (delta > 0) "next" else "previous")
    else {
        AudioHub.stop(context)
        model.skipListen(delta)
    }
}

/**
 * Top bar showing either the logo block or a back button and title, plus route-specific actions.
 */
@Composable
fun AppHeader(vm: SwiftViewModel) {
    Row(
        Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).background(surface).height(64.dp).padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 入口页（首页、登录、注册）显示 Logo 形态；其余页面显示「返回 + 标题」。
        if (vm.route == "home" || vm.route == "login" || vm.route == "register") {
            // Logo 块：蓝色圆角底上的白色粗体 W。
            Box(
                Modifier.size(34.dp, 36.dp).background(blue, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) { Text("W", color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("QualeVio", color = textInk, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                val sub = if (vm.route == "home") "每天一点，积累更多" else "速记词库"
                Text(sub, color = textMuted, fontSize = 10.sp)
            }
            // 首页右侧：消息通知入口。
            if (vm.route == "home") IconAction("mail", "消息通知", onClick = { vm.dialog = "notices" })
        } else {
            // Roots and login get no back button; register never reaches this branch.
            if (vm.route !in roots && vm.route != "login") { IconAction("back", "返回", onClick = { vm.back() }); Spacer(Modifier.width(2.dp)) }
            Text(names[vm.route] ?: "QualeVio", Modifier.weight(1f), color = textInk, fontSize = 20.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            if (vm.route == "books") IconAction("plus", "新建词书", onClick = { vm.dialog = "new-book" })
            // The recovery and closure routes get no refresh button.
            if (vm.route !in setOf("forgot", "reset", "closure")) IconAction("refresh", "刷新", onClick = { vm.reload() })
            if (vm.route == "center") Box {
                // 文字按钮，带「切换外观」的语义描述，最小高度 44dp。
                TextButton(
                    onClick = { vm.appearanceOpen = true },
                    modifier = Modifier.heightIn(min = 44.dp).semantics { contentDescription = "切换外观" },
                ) {
                    Glyph(name = "appearance", modifier = Modifier.size(19.dp), color = MaterialTheme.colorScheme.primary)
                    Spacer(modifier = Modifier.width(7.dp))
                    Text(text = "外观", fontSize = 13.sp)
                }
                // Choosing an option writes vm.appearance, while the check mark follows vm.theme.
                DropdownMenu(vm.appearanceOpen, { vm.appearanceOpen = false }) {
                    // vm.theme 按 light/dark/system 取值，当前选项带勾号。
                    listOf("light" to "浅色模式", "dark" to "深色模式", "system" to "跟随系统").forEach { (k, label) -> DropdownMenuItem(text = { if (vm.theme == k) GlyphLabel(label, "check", LocalTextStyle.current.fontSize, trailing = true) else Text(label) }, onClick = { vm.appearance = k }) }
                }
            }
        }
    }
}

/**
 * Floating navigation; navigationRoot picks the highlighted tab for the current route.
 */
@Composable
fun BottomNavigation(model: SwiftViewModel, state: GlassBackdropState? = null, modifier: Modifier = Modifier) {
    val navigationRoot = navigationRoot(model.route)
    // Remembered per model; the lambda reads model.route when tapped, so the check stays current
    // without re-keying.
    val open = remember(model) {
        { route: String ->
            // Tapping the route that is already shown does nothing.
            if (route != model.route) model.open(route)
        }
    }
    // Pads for the navigation bar and side insets, so the bar floats above the system gesture
    // area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom))
            .padding(horizontal = 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        GlassNavigationBar(
            active = navigationRoot,
            onSelect = open,
            backdrop = state,
        )
    }
}
