package com.prinefen.ezledger.auth

import android.content.Context
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection

/**
 * A multipart/form-data body whose length is known before it is sent, so the connection streams it
 * with a fixed Content-Length instead of buffering or chunking it.
 */
object FixedLengthMultipart {
    /** A local copy of the file to send; [cleanup] deletes it. */
    class Source internal constructor(val file: File) {
        val length: Long get() = file.length()

        fun cleanup() {
            file.delete()
        }
    }

    /**
     * Copies the content at [uriText] (a content:// or file:// URI, or a path) to the app's cache.
     * Returns null when it can't be read or holds more than [maxBytes] bytes.
     */
    fun prepareSource(context: Context, uriText: String, maxBytes: Long): Source? {
        val uri = Uri.parse(uriText)
        val copy = File.createTempFile("sync-upload-", ".part", context.cacheDir)
        val complete = runCatching {
            val input = if (uri.scheme.isNullOrEmpty()) File(uriText).inputStream() else context.contentResolver.openInputStream(uri)
            input?.use { stream ->
                copy.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > maxBytes) return@use false
                        out.write(buffer, 0, read)
                    }
                    true
                }
            } ?: false
        }.getOrDefault(false)
        if (!complete) {
            copy.delete()
            return null
        }
        return Source(copy)
    }

    /** Sends [fields] as text parts, then [source] as the part [fileField], and closes the body. */
    fun upload(
        connection: HttpURLConnection,
        boundary: String,
        fields: List<Pair<String, String>>,
        fileField: String,
        fileName: String,
        contentType: String,
        source: Source,
    ) {
        val head = buildString {
            fields.forEach { (name, value) ->
                append("--").append(boundary).append("\r\n")
                append("Content-Disposition: form-data; name=\"").append(quoted(name)).append("\"\r\n\r\n")
                append(value).append("\r\n")
            }
            append("--").append(boundary).append("\r\n")
            append("Content-Disposition: form-data; name=\"").append(quoted(fileField))
            append("\"; filename=\"").append(quoted(fileName)).append("\"\r\n")
            append("Content-Type: ").append(contentType.ifBlank { "application/octet-stream" }).append("\r\n\r\n")
        }.toByteArray(Charsets.UTF_8)
        val tail = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
        connection.setFixedLengthStreamingMode(head.size + source.length + tail.size)
        connection.outputStream.use { out ->
            out.write(head)
            source.file.inputStream().use { it.copyTo(out, 64 * 1024) }
            out.write(tail)
        }
    }

    // A quote or line break would end the header value early.
    private fun quoted(value: String): String =
        value.replace("\"", "%22").replace("\r", " ").replace("\n", " ")
}
