package com.prinefen.ezledger.domain.ai

/** Recognises the OCR text of a phone screenshot of some app's interface (status bar, navigation and buttons). */
object UiScreenshotText {
    private val statusBar = Regex("(?im)^\\s*(?:[01]?\\d|2[0-3]):[0-5]\\d\\b.*(?:\\b[345]G\\b|LTE|\\bWi-?Fi\\b|\\d{1,3}\\s?%)")
    private val controls = listOf(
        "返回", "分享", "取消", "确定", "搜索", "设置", "首页", "我的", "消息", "更多", "发送", "关注",
        "Back", "Share", "Cancel", "Search", "Settings", "Home", "Send", "Follow", "Done", "Edit"
    )

    /** A status bar line, or four or more interface words on lines of their own. */
    fun matches(text: String): Boolean {
        if (statusBar.containsMatchIn(text)) return true
        val shortLines = text.lines().map { it.trim() }.filter { it.length in 1..12 }
        return controls.count { control -> shortLines.any { it.equals(control, ignoreCase = true) } } >= 4
    }
}
