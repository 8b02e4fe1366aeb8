package com.qualevio.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.number
import com.qualevio.android.data.objectAt
import com.qualevio.android.data.json
import com.qualevio.android.data.rows
import com.qualevio.android.data.text

@Composable
fun ResultScreen(model: SwiftViewModel) {
    Panel {
        Heading("测验完成，积累可见。", "回顾错题，给记忆再一次机会。")
        Text("${model.result.number("accuracy")}%", color = MaterialTheme.colorScheme.primary, fontSize = 48.sp, fontWeight = FontWeight.SemiBold)
        // The valid-answer count falls back to the total when the result has no "effective" field.
        Text("答对 ${model.result.number("correct")} / 有效作答 ${model.result.number("effective", model.result.number("total"))} 题 · 总计 ${model.result.number("total")} 题 · ${model.result.number("seconds")}秒", color = TextInk, fontSize = 16.sp)
        if (model.result.text("kind") == "vocabulary") {
            Text(model.result.text("level"))
            Text(model.result.text("disclaimer"), color = TextMuted, fontSize = 12.sp)
        }
        if (model.result.number("assisted") > 0) {
            Text("${model.result.number("assisted")}题为辅助练习，对应错题保留，稍后再独立验证。", color = TextMuted, fontSize = 12.sp)
        }
        val breakdown = model.result.objectAt("breakdown")
        // Categories appear in this fixed order, and any category missing from the breakdown is
        // left out.
        listOf("meaning" to "词义识别", "listening" to "听音辨识", "spelling" to "拼写输出").forEach { (key, label) ->
            if (breakdown.has(key)) {
                val item = breakdown.objectAt(key)
                Text("$label：${item.number("correct")} / ${item.number("total")}")
            }
        }
        model.result.rows("wrong").forEach { row ->
            DividerLine()
            Text("${row.text("label")} · ${row.text("word")}", fontWeight = FontWeight.Bold)
            FoldText(row.text("meaning"), 3, "result:${row.text("id")}", 17.sp, FoldStyle.Quiz)
            // Shows the readable answer text when present, otherwise the raw answer.
            Text("你的答案：${row.text("answerText", row.text("answer"))}", color = MaterialTheme.colorScheme.error)
            // Only vocabulary results offer this, and the request sends the row's wordId rather
            // than its id.
            if (model.result.text("kind") == "vocabulary") SmallButton("加入生词本", { model.weak(json("id" to row.text("wordId")), true) }, enabled = !model.busy)
        }
        if (model.result.rows("skipped").isNotEmpty()) {
            Heading("未完成题目", "音频故障跳过的题目不判错，本次不作完整水平评定。")
            model.result.rows("skipped").forEach { row ->
                Text("${row.text("word")} · ${row.text("label")}")
            }
        }
        // true retries only this run's wrong answers, while false below reruns the same scope.
        if (model.result.rows("wrong").isNotEmpty()) Primary("重做本次错题", { model.restartQuiz(true) }, enabled = !model.busy)
        Primary("同范围再测一次", { model.restartQuiz(false) }, enabled = !model.busy)
    }
}

@Composable
fun AdventureScreen(vm: SwiftViewModel) = Panel {
    val clean = vm.adventureState.objectAt("clean")
    Text("进度：${clean.number("completed")} / ${clean.number("total")}", fontWeight = FontWeight.Bold)
    DividerLine()
    // An empty state or a zero total means there is nothing to show, so only the disabled reason
    // appears.
    if (clean.length() == 0 || clean.number("total") == 0) {
        Text(vm.adventureState.text("disabled_reason", "请先完成测验"))
        return@Panel
    }
    // Free access or missing boxes skips the layer grid.
    if (clean.text("state") == "free" || clean.objectAt("boxes").length() == 0) {
        Text("当前学习范围 ${clean.number("eligible")} 词，已免费开放探险。")
        return@Panel
    }
    // Layers and nodes are always drawn as 5 × 5, looked up by the string keys "0" to "4".
    repeat(5) { index ->
        val box = clean.objectAt("boxes").objectAt(index.toString())
        Text("第${index + 1}层：${box.number("completed")} / ${box.number("total")}", fontWeight = FontWeight.SemiBold)
        repeat(5) { level ->
            val node = box.objectAt("nodes").objectAt(level.toString())
            Text("每层${level + 1}：${if (node.optBoolean("complete")) "已完成" else "进行中"}")
        }
    }
    opt("归位练习，状态</summary>")
    kotlin.run {
        vm.restoreScore?.let { restore ->
            Text("本轮分数：${restore.number("score")} / ${restore.number("max")}")
            restore.rows("mistakes").forEach {
                Text("${it.text("itemId")} × ${it.number("count")}")
            }
        }
        // Until the boss is unlocked, the field shows fixed text and edits go straight to bossText
        // instead of through editBoss.
        PromptTextField(
            if (clean.optBoolean("boss_unlocked")) vm.bossText else "词形,语义距离 0-4;第二项",
            "归位练习题",
            "boss",
            2,
            false,
            if (clean.optBoolean("boss_unlocked")) vm::editBoss else {
                { vm.bossText = it }
            },
            enabled = !vm.working
        )
        Primary("提交最终验证", vm::enterBoss, enabled = clean.optBoolean("boss_unlocked") && !vm.working)
    }
    opt("自由挑战")
    val footer = vm.adventureState.objectAt("free")
    Text("自由 Boss：${footer.number("completed")} / ${footer.number("limit")}")
    // A limit of zero shows the reason instead of the generate button.
    if (footer.number("limit") == 0) Text(footer.text("reason"))
    else Primary("生成自由 Boss", { vm.freeBoss(vm.seed()) }, enabled = !vm.working)
}
