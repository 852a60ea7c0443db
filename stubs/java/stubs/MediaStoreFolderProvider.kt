package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowEnvironment

/**
 * STAND-IN, not part of the app: the device's MediaStore under Robolectric. A content provider for the
 * "media" authority that serves the MediaStore columns the app's scanner reads (_id, name, size, mime
 * type, dates, relative path, media type) from a folder of real files on disk, and opens those files.
 * The folder is the shared storage root (also Environment's): "DCIM/Camera/a.jpg" in it has the relative
 * path "DCIM/Camera/".
 * Rows are found on every query, so files added to the folder later show up, with ids kept per path.
 * Collections: external/file, external/images/media, external/video/media, each with an /ID item URI.
 * Selection and sort arguments are not interpreted (the app's scanner passes none).
 */
class MediaStoreFolderProvider : ContentProvider() {
    lateinit var root: File
    private val ids = LinkedHashMap<String, Long>()

    override fun onCreate(): Boolean = true

    private fun files(): List<File> = root.walkTopDown()
        .filter { it.isFile && !it.name.startsWith(".") }
        .sortedBy { it.relativeTo(root).path }
        .toList()

    @Synchronized
    private fun idOf(file: File): Long = ids.getOrPut(file.relativeTo(root).invariantSeparatorsPath) { ids.size + 1L }

    private fun mediaType(mime: String): Int = when {
        mime.startsWith("image/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        mime.startsWith("video/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        mime.startsWith("audio/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
        mime.startsWith("application/") || mime.startsWith("text/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_DOCUMENT
        else -> MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
    }

    // (collection, item id or null) of a URI, or null when it is no MediaStore URI this stand-in serves.
    private fun parse(uri: Uri): Pair<String, Long?>? {
        val segments = uri.pathSegments
        if (segments.size < 2) return null
        val collection = when {
            segments[1] == "file" -> "file"
            segments.size >= 3 && segments[2] == "media" && segments[1] in setOf("images", "video", "audio") -> segments[1]
            else -> return null
        }
        val idIndex = if (collection == "file") 2 else 3
        return collection to segments.getOrNull(idIndex)?.toLongOrNull()
    }

    private fun rowsFor(uri: Uri): List<File> {
        val (collection, id) = parse(uri) ?: return emptyList()
        return files().filter { file ->
            val type = mediaType(mimeOf(file.name))
            (id == null || idOf(file) == id) && when (collection) {
                "images" -> type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                "video" -> type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                "audio" -> type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                else -> true
            }
        }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val columns = projection ?: COLUMNS
        val cursor = MatrixCursor(columns)
        rowsFor(uri).forEach { file ->
            val mime = mimeOf(file.name)
            val relativeDir = file.parentFile!!.relativeTo(root).invariantSeparatorsPath
            val values = mapOf(
                MediaStore.MediaColumns._ID to idOf(file),
                MediaStore.MediaColumns.DISPLAY_NAME to file.name,
                MediaStore.MediaColumns.SIZE to file.length(),
                MediaStore.MediaColumns.MIME_TYPE to mime,
                MediaStore.MediaColumns.DATE_ADDED to file.lastModified() / 1000,
                MediaStore.MediaColumns.DATE_MODIFIED to file.lastModified() / 1000,
                MediaStore.MediaColumns.DATE_TAKEN to file.lastModified(),
                MediaStore.MediaColumns.RELATIVE_PATH to if (relativeDir.isEmpty()) "" else "$relativeDir/",
                MediaStore.Files.FileColumns.MEDIA_TYPE to mediaType(mime),
                MediaStore.MediaColumns.DATA to file.absolutePath,
            )
            cursor.addRow(columns.map { values[it] })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = rowsFor(uri).singleOrNull()?.let { mimeOf(it.name) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = rowsFor(uri).singleOrNull() ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    /** The content URI the folder's [file] has in the images, video or files collection. */
    fun uriOf(file: File): Uri {
        val collection = when (mediaType(mimeOf(file.name))) {
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Files.getContentUri("external")
        }
        return Uri.withAppendedPath(collection, idOf(file).toString())
    }

    companion object {
        private val COLUMNS = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.DATA,
        )

        private val MIME_BY_EXTENSION = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
            "gif" to "image/gif", "heic" to "image/heic", "mp4" to "video/mp4", "mov" to "video/quicktime",
            "3gp" to "video/3gpp", "mp3" to "audio/mpeg", "pdf" to "application/pdf", "txt" to "text/plain",
            "csv" to "text/csv", "doc" to "application/msword",
            "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "xls" to "application/vnd.ms-excel",
            "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "zip" to "application/zip", "eml" to "message/rfc822",
        )

        fun mimeOf(name: String): String =
            MIME_BY_EXTENSION[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

        /**
         * Serves [folder] as the device's shared storage to everything that [context]'s resolver asks;
         * it is also Environment's external storage directory (and first external dir).
         */
        fun install(context: Context, folder: File): MediaStoreFolderProvider {
            ShadowEnvironment.setExternalStorageDirectory(folder.toPath())
            ShadowEnvironment.addExternalDir(folder.absolutePath)
            val provider = MediaStoreFolderProvider()
            provider.root = folder
            provider.attachInfo(context, ProviderInfo().apply {
                authority = MediaStore.AUTHORITY
                exported = true
            })
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider)
            return provider
        }
    }
}
