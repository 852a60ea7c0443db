/*
 * Sends an already-built PDF report by e-mail through an endpoint that the server provides. The
 * function first checks the login, then looks up the endpoint with the session token, then
 * validates the file. It builds the whole multipart body in memory and POSTs it with a fixed
 * length. Any exception thrown along the way, including the guard failures, is caught by
 * runCatching and returned as a failed Result.
 */
package com.prinefen.ezledger.export

import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.core.i18n.I18n

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Uploads an already-generated PDF to the server-configured report e-mail endpoint.
 *
 * The request is multipart/form-data with the recipient, report name, the user's contact
 * fields and the PDF `attachment`, and carries a per-request `X-Request-ID` header. The result
 * holds the server's answer (blank when it gives no message).
 */
internal suspend fun uploadEmailPdf(
    session: AppAuthSession,
    file: File,
    recipient: String,
): Result<String> = runCatching {
    // Fails before the endpoint lookup, which needs session.token.
    if (!session.isLoggedIn) throw IllegalArgumentException(I18n.t("error.email_login_required"))
    val config = WpRuntimeConfigApi.reportEmail(session.token)
    val endpoint = config.endpoint.trim()
    if (!endpoint.startsWith("https://", ignoreCase = true)) {
        throw IllegalArgumentException(I18n.t("error.email_https_required"))
    }
    // Rejects missing files, directories and empty files. The limit below is 15 × 1024 × 1024 =
    // 15,728,640 bytes, and a file of exactly that size still passes.
    if (!file.isFile || file.length() <= 0L) throw IllegalArgumentException(I18n.t("error.email_pdf_missing"))
    if (file.length() > 15L * 1024L * 1024L) throw IllegalArgumentException(I18n.t("error.email_pdf_too_large"))

    val requestId = "email-${UUID.randomUUID()}"
    val boundary = "EzLedger-${UUID.randomUUID()}"
    val user = session.user
    // The body is held in memory so its exact length is known before connecting. The initial
    // capacity is the file size plus 4096 bytes for the text parts, capped at Int.MAX_VALUE; a
    // 1,000,000-byte PDF starts with 1,004,096.
    val bodyBytes = ByteArrayOutputStream((file.length() + 4096L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()).use { bytes ->
        fun write(value: String) { bytes.write(value.toByteArray(Charsets.UTF_8)) }
        fun field(name: String, value: String) {
            write("--$boundary\r\n")
            write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
            write(value)
            write("\r\n")
        }
        field("to", recipient)
        // report_name is the file name without its extension, but the attachment is always named
        // ezledger-report.pdf.
        field("report_name", file.nameWithoutExtension)
        field("first_name", user.firstName)
        field("last_name", user.lastName)
        field("phone", user.phone)
        write("--$boundary\r\n")
        write("Content-Disposition: form-data; name=\"attachment\"; filename=\"ezledger-report.pdf\"\r\n")
        write("Content-Type: application/pdf\r\n\r\n")
        file.inputStream().buffered().use { input -> input.copyTo(bytes, 128 * 1024) }
        // The leading CRLF ends the PDF part, and the boundary followed by "--" closes the body.
        write("\r\n--$boundary--\r\n")
        bytes.toByteArray()
    }

    val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 20_000
        readTimeout = 90_000
        doOutput = true
        useCaches = false
        // The connection sends exactly bodyBytes.size bytes, so the full array must be written.
        setFixedLengthStreamingMode(bodyBytes.size)
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        setRequestProperty("Authorization", "Bearer ${session.token}")
        setRequestProperty("X-PrineFen-App-Session", session.token)
        setRequestProperty("X-Request-ID", requestId)
        setRequestProperty("X-EzLedger-Client", "1.30-FIELDQA")
    }
    try {
        connection.outputStream.buffered().use { output ->
            output.write(bodyBytes)
            output.flush()
        }
        val code = connection.responseCode
        if (code !in 200..299) {
            // A missing errorStream gives an empty body. If serverMessage returns blank, a
            // localized message with the status code is thrown instead.
            val body = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code == 401) WpRuntimeConfigApi.clearCache()
            throw IllegalStateException(EmailPdfSender.serverMessage(body).ifBlank { I18n.t("error.email_send_http", "status" to code) })
        }
        // On a 2xx status, the result is serverMessage applied to the response text.
        EmailPdfSender.serverMessage(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
    } finally { connection.disconnect() }
}
