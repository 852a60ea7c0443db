package com.prinefen.ezledger.diagnostics

// Masks personal data (e-mail addresses, phone numbers, long tokens, content URIs and file paths)
// in text bound for logs, then cuts it to maxLength characters.
object RuntimePrivacySanitizer {
    private val patterns = listOf(
        Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}") to "<email>",
        Regex("\\b(?:content|file)://\\S+") to "<uri>",
        Regex("(?<![\\w/])/(?:storage|sdcard|data|mnt)/\\S*") to "<path>",
        Regex("\\b[A-Za-z0-9_\\-]{32,}\\b") to "<token>",
        Regex("\\+?\\d[\\d\\s-]{7,}\\d") to "<phone>",
    )

    fun sanitize(value: String, maxLength: Int): String =
        patterns.fold(value) { text, (pattern, mask) -> pattern.replace(text, mask) }.take(maxLength)
}
