package com.prinefen.ezledger.data.scanner

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.domain.model.ScannedMedia
import java.io.File

// Reads the device's media index (MediaStore) and resolves shared or opened URIs to the same rows.
class MediaStoreScanner(context: Context) {
    private val context: Context = context.applicationContext
    private val resolver: ContentResolver get() = context.contentResolver

    /**
     * Every indexable file in shared storage: the images and video collections, then the rest of the
     * files collection (documents, archives), one row per MediaStore _ID. Null when MediaStore could
     * not be read at all (no permission), so a caller can tell "nothing there" from "nothing seen".
     */
    fun scan(): List<ScannedMedia>? {
        val byId = LinkedHashMap<String, ScannedMedia>()
        var readable = false
        for (collection in COLLECTIONS) {
            val rows = runCatching { query(collection) }.getOrNull() ?: continue
            readable = true
            rows.forEach { byId.putIfAbsent(it.sourceStableId, it) }
        }
        return if (readable) byId.values.filter { it.kind != MediaKind.OTHER } else null
    }

    /** The file behind a content:// or file:// URI, or null when it cannot be read. */
    fun resolve(uri: Uri): ScannedMedia? = runCatching {
        when (uri.scheme?.lowercase()) {
            ContentResolver.SCHEME_FILE -> File(uri.path.orEmpty()).takeIf { it.isFile }?.let { file ->
                val mime = mimeFromName(file.name)
                ScannedMedia(
                    uri = uri.toString(),
                    sourceStableId = "",
                    displayName = file.name,
                    mimeType = mime,
                    kind = kindOf(mime, file.name),
                    sizeBytes = file.length(),
                    createdAt = file.lastModified(),
                    modifiedAt = file.lastModified(),
                    relativePath = relativePathOf(file),
                )
            }
            ContentResolver.SCHEME_CONTENT -> resolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) read(cursor, uri, item = true) else null
            }
            else -> null
        }
    }.getOrNull()

    private fun query(collection: Uri): List<ScannedMedia>? =
        resolver.query(collection, projection(), null, null, null)?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    read(cursor, collection, item = false)?.let(::add)
                }
            }
        }

    // A row of a collection (item = false: its URI is the collection's plus _ID) or of one item URI.
    private fun read(cursor: Cursor, uri: Uri, item: Boolean): ScannedMedia? {
        val id = cursor.long(MediaStore.MediaColumns._ID)
        val name = cursor.string(OpenableColumns.DISPLAY_NAME) ?: uri.lastPathSegment.orEmpty()
        val mime = cursor.string(MediaStore.MediaColumns.MIME_TYPE)
            ?: (if (item) runCatching { resolver.getType(uri) }.getOrNull() else null)
            ?: mimeFromName(name)
        // Directories and unnamed rows of the files collection carry no mime type and name.
        if (name.isBlank() || (!item && cursor.string(MediaStore.MediaColumns.MIME_TYPE) == null)) return null
        val mediaStoreRow = uri.authority == MediaStore.AUTHORITY && id != null
        val addedAt = (cursor.long(MediaStore.MediaColumns.DATE_ADDED) ?: 0L) * 1000
        val modifiedAt = (cursor.long(MediaStore.MediaColumns.DATE_MODIFIED) ?: 0L) * 1000
        val takenAt = cursor.long(MediaStore.MediaColumns.DATE_TAKEN) ?: 0L
        return ScannedMedia(
            uri = if (item || id == null) uri.toString() else Uri.withAppendedPath(uri, id.toString()).toString(),
            sourceStableId = if (mediaStoreRow) "mediastore:$id" else "",
            displayName = name,
            mimeType = mime,
            kind = kindOf(mime, name),
            sizeBytes = cursor.long(OpenableColumns.SIZE) ?: 0L,
            createdAt = takenAt.takeIf { it > 0 } ?: addedAt.takeIf { it > 0 } ?: modifiedAt,
            modifiedAt = modifiedAt,
            relativePath = cursor.string(MediaStore.MediaColumns.RELATIVE_PATH).orEmpty(),
        )
    }

    private fun projection(): Array<String> = buildList {
        add(MediaStore.MediaColumns._ID)
        add(MediaStore.MediaColumns.DISPLAY_NAME)
        add(MediaStore.MediaColumns.SIZE)
        add(MediaStore.MediaColumns.MIME_TYPE)
        add(MediaStore.MediaColumns.DATE_ADDED)
        add(MediaStore.MediaColumns.DATE_MODIFIED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            add(MediaStore.MediaColumns.DATE_TAKEN)
            add(MediaStore.MediaColumns.RELATIVE_PATH)
        }
    }.toTypedArray()

    private fun Cursor.string(column: String): String? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getString)

    private fun Cursor.long(column: String): Long? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getLong)

    // "DCIM/Camera/" for a file under shared storage, else "".
    private fun relativePathOf(file: File): String {
        val root = runCatching { Environment.getExternalStorageDirectory().canonicalFile }.getOrNull() ?: return ""
        val parent = file.canonicalFile.parentFile ?: return ""
        return if (parent.path.startsWith(root.path + File.separator)) parent.relativeTo(root).invariantSeparatorsPath + "/" else ""
    }

    companion object {
        private val COLLECTIONS: List<Uri> = listOf(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Files.getContentUri("external"),
        )

        private val EXTENSION_MIME = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
            "heic" to "image/heic", "gif" to "image/gif", "mp4" to "video/mp4", "mov" to "video/quicktime",
            "pdf" to "application/pdf", "txt" to "text/plain", "csv" to "text/csv",
            "doc" to "application/msword",
            "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "xls" to "application/vnd.ms-excel",
            "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "ppt" to "application/vnd.ms-powerpoint",
            "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "eml" to "message/rfc822", "zip" to "application/zip",
        )

        fun mimeFromName(name: String): String {
            val extension = name.substringAfterLast('.', "").lowercase()
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                ?: EXTENSION_MIME[extension]
                ?: "application/octet-stream"
        }

        /** The media kind of a file, by its mime type first and its extension second. */
        fun kindOf(mimeType: String, displayName: String): MediaKind {
            val mime = mimeType.lowercase()
            val extension = displayName.substringAfterLast('.', "").lowercase()
            return when {
                mime.startsWith("image/") -> MediaKind.IMAGE
                mime.startsWith("video/") -> MediaKind.VIDEO
                mime == "application/pdf" || extension == "pdf" -> MediaKind.PDF
                "wordprocessing" in mime || mime == "application/msword" || extension in setOf("doc", "docx", "odt", "rtf") -> MediaKind.WORD
                "spreadsheet" in mime || "excel" in mime || extension in setOf("xls", "xlsx", "ods", "csv") -> MediaKind.EXCEL
                "presentation" in mime || "powerpoint" in mime || extension in setOf("ppt", "pptx", "odp") -> MediaKind.POWERPOINT
                mime == "message/rfc822" || extension in setOf("eml", "msg") -> MediaKind.EMAIL
                extension in setOf("zip", "rar", "7z", "tar", "gz") || mime in setOf("application/zip", "application/x-7z-compressed", "application/x-rar-compressed") -> MediaKind.ARCHIVE
                mime.startsWith("text/") || extension in setOf("txt", "md", "html", "htm", "json", "xml") -> MediaKind.DOCUMENT
                else -> MediaKind.OTHER
            }
        }
    }
}
