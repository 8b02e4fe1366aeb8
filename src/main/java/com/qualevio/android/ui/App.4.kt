package com.qualevio.android.ui

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.text
import com.qualevio.android.media.Reminders
import com.qualevio.android.media.SpeechEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject
import kotlin.math.max

/**
 * Each route here has a matching branch in the route `when` of SwiftAppContent.
 */
private val appNavigation = listOf(
    NavigationItem("home", "学习", Icons.Outlined.Star),
    NavigationItem("study", "学词", Icons.AutoMirrored.Outlined.MenuBook),
    NavigationItem("tools", "笔记", Icons.Outlined.Edit),
    NavigationItem("profile", "我的", Icons.Outlined.Person)
)

/**
 * On these routes the top bar shows the "沉浸" badge and a leave-session back button instead of the
 * app mark.
 */
private val pureFocusRoutes = setOf("study", "listen", "quiz", "weak", "result", "adventure")

/**
 * Routes not listed here, including "home", get the generic title.
 */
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
 * The profile badge shows the first character of the display name, uppercased ("amy" gives "A").
 * It falls back to "S" when the name is blank.
 */
private fun profileInitial(model: SwiftViewModel): String =
    model.profile.displayName
        .takeIf(String::isNotBlank)
        ?.firstOrNull()
        ?.uppercase()
        ?: "S"

private fun currentFeedbackMessage(model: SwiftViewModel): String? {
    // While a dialog is open, no banner text is produced. The notice and error stay in the model
    // and show again once the dialog closes.
    model.dialog.isNotBlank().let { hasDialog ->
        if (hasDialog) return@currentFeedbackMessage null
    }
    // notice takes precedence, so model.error is shown only while notice is blank.
    val rawMessage = model.notice.ifBlank { model.error }
    rawMessage.isBlank()
        .let { blank ->
            if (blank) return@currentFeedbackMessage null
        }
    val message = rawMessage
    // These progress and status texts are never shown as a banner. They stay in the model, but the
    // result is null.
    return message.takeUnless { value ->
        value in setOf(
            "加载首页数据…",
            "正在校准档案数据…",
            "已结束",
            "已移入回收筐",
            filteredErrorMessages()
        )
    }
}

@Composable
fun H5Notice(
    host: SnackbarHostState,
    modifier: Modifier = Modifier,
    model: SwiftViewModel
) {
    val message = currentFeedbackMessage(model).orEmpty()
    val severity = when {
        // Text equal to model.error counts as an error, even when it reached the banner through
        // model.notice. Info only applies to a blank message, and then the banner is hidden
        // anyway.
        message.isNotBlank() && message == model.error -> FeedbackSeverity.Error
        message.isNotBlank() -> FeedbackSeverity.Success
        else -> FeedbackSeverity.Info
    }
    // The effect is keyed on the message, so a new message cancels the pending delay and restarts
    // the timer. A blank message also cancels it, for example while a dialog is open.
    LaunchedEffect(message, severity) {
        if (severity != FeedbackSeverity.Success) return@LaunchedEffect
        // Success messages starting with these two prefixes stay until the user closes them. Every
        // other success message clears itself after 2.4 seconds. Errors are never cleared here.
        if (message.startsWith("读取完成") || message.startsWith("听写导入已取消")) return@LaunchedEffect
        delay(2_400)
        // A field is cleared only if it still holds the text this timer was started for. If notice
        // or error changed meanwhile, the newer text is left alone.
        model.notice.takeIf { it == message }?.let { model.notice = "" }
        model.error.takeIf { it == message }?.let { model.error = "" }
    }
    AnimatedVisibility(
        visible = message.isNotBlank(),
        modifier = modifier.padding(10.dp),
        enter = slideInVertically { -it / 2 } + fadeIn(),
        exit = slideOutVertically { -it / 2 } + fadeOut()
    ) {
        // The banner is at most 600dp wide and shrinks to fit short messages.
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
                // Both fields are cleared at once, so dismissing a notice does not immediately
                // reveal an error that was waiting behind it.
                SmallButton(
                    "关闭",
                    { model.notice = ""; model.error = "" },
                    icon = Icons.Outlined.Close
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TopBar(
    model: SwiftViewModel,
    glassEnabled: Boolean,
    onGithub: () -> Unit,
    onOpenDeveloper: () -> Unit,
    onOpenMember: () -> Unit,
    onManualSync: () -> Unit
) {
    var confirmExit by remember { mutableStateOf(false) }
    if (confirmExit) {
        // Confirming ends the session through performAction("complete"). The button is disabled
        // while model.loading.
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            title = { Text("结束本轮学习？") },
            text = { Text("将按学习结束处理并同步当前进度。") },
            confirmButton = {
                Button(
                    onClick = {
                        confirmExit = false
                        model.performAction("complete", "")
                    },
                    enabled = !model.loading,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Red,
                        contentColor = White
                    )
                ) { Text("结束学习") }
            },
            dismissButton = {
                SmallButton("继续学习", { confirmExit = false })
            }
        )
    }
    var confirmLogout by remember { mutableStateOf(false) }
    // Logout always goes through this confirmation. The confirm button is disabled while
    // model.busy.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text("确认退出登录？") },
            text = { Text("退出后需要重新登录才能继续使用个人学习数据。") },
            confirmButton = {
                Button(
                    onClick = {
                        confirmLogout = false
                        model.logout()
                    },
                    enabled = !model.busy,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Red,
                        contentColor = White
                    )
                ) { Text("退出登录") }
            },
            dismissButton = {
                SmallButton("取消", { confirmLogout = false })
            }
        )
    }
    val title = routeTitle(model.route)
    val pure = model.route in pureFocusRoutes
    TopAppBar(
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = if (glassEnabled) Transparent else Surface,
            scrolledContainerColor = if (glassEnabled) Transparent else Surface,
            navigationIconContentColor = Ink.copy(alpha = 0.88f),
            actionIconContentColor = Ink.copy(alpha = 0.88f),
            titleContentColor = Ink.copy(alpha = 0.92f)
        ),
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                if (pure) {
                    Text("沉浸", modifier = Modifier.border(1.dp, Ink.copy(alpha = .13f), RoundedCornerShape(20.dp)).padding(horizontal = 8.dp, vertical = 2.dp), color = Ink2, style = MaterialTheme.typography.labelSmall)
                }
            }
        },
        navigationIcon = {
            if (model.route == "help") {
                SmallButton("返回", { model.open("tools") }, icon = Icons.AutoMirrored.Outlined.ArrowBack)
            } else if (model.route == "closure") {
                SmallButton("返回登录", { model.open("login") }, enabled = false)
            } else if (model.route == "reset") {
                SmallButton("返回登录", { model.open("login") }, enabled = false)
            } else if (model.route == "stats") {
                SmallButton("返回", { model.open("center") }, icon = Icons.AutoMirrored.Outlined.ArrowBack)
            } else if (model.route == "account") {
                SmallButton("返回", { model.open(model.accountBackRoute) }, icon = Icons.AutoMirrored.Outlined.ArrowBack)
            } else if (model.route == "member") {
                SmallButton("返回", { model.open(model.memberBackRoute) }, icon = Icons.AutoMirrored.Outlined.ArrowBack)
            } else if (pure) {
                // On focus routes the back button leaves the session. The quiz goes to "weak",
                // every other focus route goes to "plan".
                SmallButton(if (model.route == "quiz") "结束测验" else "去重计划", { model.open(if (model.route == "quiz") "weak" else "plan") }, icon = Icons.AutoMirrored.Outlined.ArrowBack)
            } else if (model.authenticated) {
                AppMark(size = 30.dp, radius = 10.dp)
            }
        },
        actions = {
            if (model.authenticated && glassEnabled) {
                // Signed in with glass enabled: a compact action row, where the round badge opens
                // the member screen.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    SmallButton("GitHub", onGithub, icon = Icons.Outlined.Star)
                    SmallButton(appVersionName(model), onOpenDeveloper, icon = Icons.Outlined.Info)
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .clip(CircleShape)
                            .border(1.dp, Ink.copy(alpha = .12f), CircleShape)
                            .background(Teal.copy(alpha = .12f))
                            .clickable(onClick = onOpenMember),
                        contentAlignment = Alignment.Center
                    ) { Text(profileInitial(model), color = Teal, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold) }
                }
            } else {
                Column(
                    modifier = Modifier.widthIn(max = if (glassEnabled) 250.dp else 210.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The quiz gets no finish button here. It is left through the navigation
                        // button instead.
                        if (pure && model.route != "quiz") {
                            SmallButton(if (model.route == "adventure" || model.route == "result") "退出" else "完成", onClick = { model.performAction("complete", "") }, icon = Icons.Outlined.Close)
                        }
                        if (model.authenticated) {
                            SmallButton("刷新", { model.reload() }, icon = Icons.Outlined.Refresh)
                            SmallButton("同步笔记", { model.open("notes") }, icon = Icons.Outlined.Edit)
                            SmallButton("退出", { confirmLogout = true }, icon = Icons.AutoMirrored.Outlined.Logout)
                        }
                    }
                    if (model.authenticated && glassEnabled) {
                        GlassTransportDock(
                            playing = model.autoPlay,
                            enabled = model.resolvedAudioBase().isNotBlank(),
                            onPrevious = {
                                model.pauseAuto()
                                model.page = max(1, model.page - 1)
                                if (model.route == "home") model.loadHome(false)
                            },
                            onToggle = {
                                if (model.autoPlay) model.pauseAuto() else {
                                    if (model.patternCurrentWord().isBlank()) model.pickPatternWord()
                                    model.playAuto()
                                }
                            },
                            onNext = {
                                model.pauseAuto()
                                model.page += 1
                                if (model.route == "home") model.loadHome(false)
                            }
                        )
                    }
                }
            }
        }
    )
}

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
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    importPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    toolsAction: (String, String) -> Unit,
    preview: (JSONObject, String) -> Unit
) {
    // quizIndex is a key only on the quiz route. Elsewhere the constant -1 keeps index changes
    // from jumping the screen to the top.
    val scroll = rememberScrollState()
    // Back to the top whenever the screen, its page or the quiz question changes.
    LaunchedEffect(
        model.route,
        model.bookPage,
        model.weakPage,
        if (model.route == "quiz") model.quizIndex else -1
    ) {
        scroll.scrollTo(0)
    }
    // The Scaffold padding is marked as consumed, so the imePadding below adds only the keyboard
    // inset beyond what that padding already covers.
    Box(modifier = Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding)) {
        // "study" and "listen" are not placed in the shared vertical scroll. In glass mode the
        // bottom padding leaves room for the floating navigation plus 40dp.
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
            when (model.route) {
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
                    Primary("开始测试", { model.startQuiz("vocabulary") }, enabled = !model.busy)
                }
                "center" -> CenterScreen(model)
                "profile" -> ProfileScreen(model) { avatarPicker.launch(arrayOf("image/png", "image/jpeg")) }
                "settings" -> SettingsScreen(
                    model,
                    {
                        // From Android 13 (API 33), POST_NOTIFICATIONS is a runtime permission, so
                        // it is requested first. Older versions schedule the reminder and send a
                        // test notification right away.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            notificationPermission.launch("android.permission.POST_NOTIFICATIONS")
                        } else {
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
                        // Import accepts plain text, CSV, and both Excel formats.
                        // application/octet-stream also lets through files whose type the provider
                        // does not report.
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
                    // A missing or unrecognised status shows the "submitted, cleaning up" text.
                    val status = model.content.text("status")
                    Heading(
                        "账号注销进度",
                        when (status) {
                            "COMPLETED" -> "注销已完成，相关数据已清理。"
                            "FAILED" -> "注销清理暂未完成，请稍后重试或联系支持。"
                            else -> "注销申请已提交，正在清理账号数据。"
                        }
                    )
                    SmallButton("刷新状态", { model.reload() }, enabled = !model.busy)
                    // A retry is offered only when the server reports the cleanup as FAILED.
                    if (model.content.text("status") == "FAILED") {
                        SmallButton("重试清理", { model.retryClosure() }, enabled = !model.busy)
                    }
                    SmallButton("返回登录", { model.open("login") })
                }
                else -> {}
            }
        }
        // The banner is left out while a dialog is showing. This matches currentFeedbackMessage,
        // which also yields null in that case.
        if (model.dialog.isBlank()) {
            H5Notice(snackbar, Modifier.align(Alignment.TopCenter), model)
        }
    }
}
