package com.qualevio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualevio.android.SwiftViewModel

// 顶层页面：这些页面的顶部栏不显示返回按钮。
private val roots = listOf("home", "books", "weak", "tools", "center")

@Composable
fun AppHeader(vm: SwiftViewModel) {
    // Insets padding comes before background and height, so the surface color starts below the
    // status bar and the 64dp bar sits under the inset rather than including it.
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
            // Weight takes the leftover width, pushing the home mail icon to the far right edge.
            Column(Modifier.weight(1f)) {
                Text("QualeVio", color = textInk, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                // Only home gets the slogan; login and register share the word-bank subtitle.
                val sub = if (vm.route == "home") "每天一点，积累更多" else "速记词库"
                Text(sub, color = textMuted, fontSize = 10.sp)
            }
            // 首页右侧：消息通知入口。
            if (vm.route == "home") IconAction("mail", "消息通知", onClick = { vm.dialog = "notices" })
        } else {
            // Register never reaches this branch, so every non-root route except login gets a back
            // button.
            if (vm.route !in roots && vm.route != "login") { IconAction("back", "返回", onClick = { vm.back() }); Spacer(Modifier.width(2.dp)) }
            // Routes missing from names fall back to the app name; weight plus single-line
            // ellipsis keeps long titles from pushing the right-side actions off screen.
            Text(names[vm.route] ?: "QualeVio", Modifier.weight(1f), color = textInk, fontSize = 20.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            if (vm.route == "books") IconAction("plus", "新建词书", onClick = { vm.dialog = "new-book" })
            if (vm.route == "center") Box {
                // 文字按钮，带「切换外观」的语义描述，最小高度 44dp。
                TextButton(
                    onClick = { vm.appearanceOpen = true },
                    modifier = Modifier.heightIn(min = 44.dp).semantics { contentDescription = "切换外观" },
                ) { Text("☽ 外观", fontSize = 14.sp) }
                // Open state lives in vm.appearanceOpen; dismissing the menu clears it.
                DropdownMenu(vm.appearanceOpen, { vm.appearanceOpen = false }) {
                    // vm.theme 按 light/dark/system 取值，当前选项带勾号。
                    listOf("light" to "浅色模式", "dark" to "深色模式", "system" to "跟随系统").forEach { (k, label) -> DropdownMenuItem(text = { if (vm.theme == k) GlyphLabel(label, "check", LocalTextStyle.current.fontSize, trailing = true) else Text(label) }, onClick = { vm.appearance = k }) }
                }
            }
        }
    }
}
