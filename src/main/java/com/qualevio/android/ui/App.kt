package com.qualevio.android.ui

/**
 * Each key here also has a title in names, so adding a key means adding its entry there too.
 */
val roots = listOf("home", "books", "weak", "tools", "center")

/**
 * A key missing from this map makes names[key] return null.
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
