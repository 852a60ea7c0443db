package com.prinefen.ezledger.ui.components

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.createBitmap
import androidx.core.net.toUri
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.domain.ai.BitmapDecoder
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.util.formatFileSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * A thumbnail for any media kind: images are decoded from the file, videos show a frame, PDFs
 * their first page, and every other kind a document page in the colour of its kind.
 */
@Composable
fun FileThumbnail(uri: String?, displayName: String, mediaKind: MediaKind, modifier: Modifier = Modifier) {
    when (mediaKind) {
        MediaKind.IMAGE, MediaKind.RECEIPT -> ImageThumbnail(uri, displayName, modifier)
        MediaKind.VIDEO -> VideoFrame(uri, modifier)
        MediaKind.PDF -> KindFrame(mediaKind, modifier) { PdfFirstPage(uri, Modifier.fillMaxSize()) }
        else -> KindFrame(mediaKind, modifier) {
            DocumentPage(mark = kindMark(mediaKind), title = displayName, modifier = Modifier.fillMaxSize(), grid = mediaKind == MediaKind.EXCEL)
        }
    }
}

/** Whether images are shown turned upright by their EXIF tag; the app's top bar keeps it to the "straighten images" setting. */
val showImagesUpright = MutableStateFlow(true)

@Composable
private fun ImageThumbnail(uri: String?, displayName: String, modifier: Modifier) {
    val context = LocalContext.current
    // Decoded again when the setting changes.
    val bitmap = produceState<Bitmap?>(initialValue = null, uri) {
        showImagesUpright.collect { upright ->
            value = withContext(Dispatchers.IO) { uri?.let { runCatching { BitmapDecoder.decode(context, it, 512, upright) }.getOrNull() } }
        }
    }.value
    if (bitmap == null) {
        // Until the image decodes, or when it cannot be read, its kind's page stands in.
        KindFrame(MediaKind.IMAGE, modifier) {
            DocumentPage(mark = kindMark(MediaKind.IMAGE), title = displayName, modifier = Modifier.fillMaxSize())
        }
    } else {
        Image(bitmap = bitmap.asImageBitmap(), contentDescription = displayName, modifier = modifier, contentScale = ContentScale.Crop)
    }
}

// A solid frame in the colour of the kind around a placeholder page, so kinds tell apart at a glance.
@Composable
private fun KindFrame(kind: MediaKind, modifier: Modifier, content: @Composable () -> Unit) {
    Box(modifier.background(kindColor(kind)), contentAlignment = Alignment.Center) { content() }
}

private fun kindColor(kind: MediaKind): Color = when (kind) {
    MediaKind.IMAGE, MediaKind.RECEIPT -> Color(0xFFE8D5C0)
    MediaKind.PDF -> Color(0xFFF2C4BE)
    MediaKind.WORD -> Color(0xFFC6D6F0)
    MediaKind.EXCEL -> Color(0xFFC4E3C8)
    MediaKind.POWERPOINT -> Color(0xFFF5D3B3)
    MediaKind.EMAIL -> Color(0xFFDCCDEB)
    MediaKind.ARCHIVE -> Color(0xFFD9D4CE)
    MediaKind.VIDEO -> Color(0xFF1F1A17)
    MediaKind.DOCUMENT, MediaKind.OTHER -> Color(0xFFEFE6DA)
}

private fun kindMark(kind: MediaKind): String = when (kind) {
    MediaKind.IMAGE, MediaKind.RECEIPT -> "IMG"
    MediaKind.PDF -> "PDF"
    MediaKind.WORD -> "DOC"
    MediaKind.EXCEL -> "XLS"
    MediaKind.POWERPOINT -> "PPT"
    MediaKind.EMAIL -> "EML"
    MediaKind.ARCHIVE -> "ZIP"
    MediaKind.VIDEO -> "VID"
    MediaKind.DOCUMENT, MediaKind.OTHER -> "FILE"
}

@Composable
private fun PdfFirstPage(uri: String?, modifier: Modifier) {
    val context = LocalContext.current
    // Keyed on uri, so a new uri reloads on IO. The value stays null while loading and after
    // failure, which shows the placeholder page.
    val first = produceState<Bitmap?>(initialValue = null, uri) {
        value = withContext(Dispatchers.IO) { loadPdfFirstPage(context, uri) }
    }.value
    if (first == null) {
        DocumentPage(mark = "PDF", title = I18n.t("preview.page_one_preview"), modifier = modifier)
    } else {
        Image(
            bitmap = first.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun VideoFrame(uri: String?, modifier: Modifier) {
    val context = LocalContext.current
    val frame = produceState<Bitmap?>(initialValue = null, uri) {
        value = withContext(Dispatchers.IO) { loadVideoFrame(context, uri) }
    }.value
    Box(modifier = modifier.background(Color(0xFF1F1A17)), contentAlignment = Alignment.Center) {
        // Until a frame loads, or if none can be read, only the dark box and play icon show.
        frame?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(42.dp), tint = Color.White)
    }
}

// Renders the first page of the PDF at a fixed width of 1000 px on a white background.
private fun loadPdfFirstPage(context: android.content.Context, uri: String?): Bitmap? {
    // A null or unparsable uri yields null, which leaves the caller's placeholder in place.
    val parsed = runCatching { uri?.toUri() }.getOrNull() ?: return null
    return runCatching {
        context.contentResolver.openFileDescriptor(parsed, "r")?.use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                if (renderer.pageCount == 0) return null
                renderer.openPage(0).use { page ->
                    val scale = 1000f / page.width.coerceAtLeast(1)
                    val width = 1000
                    val height = (page.height * scale).toInt().coerceAtLeast(1)
                    val bitmap = createBitmap(width, height)
                    // The renderer draws only page content, so the bitmap is filled white first;
                    // otherwise blank areas would stay transparent.
                    bitmap.eraseColor(android.graphics.Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bitmap
                }
            }
        }
    }.getOrNull()
}

private fun loadVideoFrame(context: android.content.Context, uri: String?): Bitmap? {
    val parsed = runCatching { uri?.toUri() }.getOrNull() ?: return null
    return runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, parsed)
            // Time is in microseconds, so this asks for 1 s. CLOSEST_SYNC takes the nearest
            // keyframe rather than decoding an exact frame, and the result may be null.
            retriever.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } finally {
            // Released in finally so the retriever is freed even when setDataSource throws;
            // runCatching then turns that failure into null.
            retriever.release()
        }
    }.getOrNull()
}

@Composable
private fun DocumentPage(mark: String, title: String, modifier: Modifier, grid: Boolean = false) {
    // The padding comes after the caller's modifier, so it acts as a margin outside the white
    // surface.
    Surface(
        modifier = modifier.padding(12.dp),
        shape = RoundedCornerShape(5.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFD8CFC7)),
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(mark, color = brown, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Text(title, color = darkBrown, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            // The default false draws text lines instead of the grid.
            if (grid) {
                // Spreadsheet-like page: 5 rows of 4 cells
                repeat(5) {
                    Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                        repeat(4) {
                            // weight(1f) on every cell splits the row width equally among the four
                            // cells once the 3dp gaps are taken out.
                            Box(Modifier.weight(1f).height(8.dp).background(Color(0xFFE9E2DB)))
                        }
                    }
                }
            } else {
                // Text-like page: 7 lines, every third one shorter
                repeat(7) { index ->
                    Box(
                        Modifier
                            .fillMaxWidth(if (index % 3 == 0) 0.65f else 1f)
                            .height(4.dp)
                            .background(Color(0xFFD9D2CB), RoundedCornerShape(3.dp))
                    )
                }
            }
        }
    }
}

/**
 * Only the text after the last dot counts. It is lowercased with Locale.ROOT so the device locale
 * cannot change letters, and "HEIC" still matches. No dot, a trailing dot or an unlisted extension
 * falls to DOCUMENT, and "a.tar.gz" gives "gz", so also DOCUMENT.
 */
private fun kindFromName(name: String): MediaKind =
    when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "pdf" -> MediaKind.PDF
        "jpg", "jpeg", "png", "webp", "heic" -> MediaKind.IMAGE
        "mp4", "mov", "mkv", "avi" -> MediaKind.VIDEO
        "doc", "docx" -> MediaKind.WORD
        "xls", "xlsx", "csv" -> MediaKind.EXCEL
        "ppt", "pptx", "odp" -> MediaKind.POWERPOINT
        "eml", "msg" -> MediaKind.EMAIL
        "zip", "rar", "7z" -> MediaKind.ARCHIVE
        else -> MediaKind.DOCUMENT
    }

/**
 * A file card: number label, thumbnail, title, date and size, with optional amount and privacy
 * chips (an empty label shows none). Tapping the thumbnail previews, the rest opens the details;
 * with [onDelete] a delete button stands beside the number label.
 */
@Composable
fun UnifiedFileThumbnailCard(
    fileNumberLabel: String,
    uri: String?,
    title: String,
    kind: MediaKind,
    dateText: String,
    sizeBytes: Long,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    accountingLabel: String = "",
    privacyLabel: String = "",
    onPreview: () -> Unit,
    onDetails: () -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    Surface(
        modifier = modifier.clickable(onClick = onDetails),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE9DED3)),
    ) {
        Column(Modifier.padding(if (compact) 5.dp else 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(fileNumberLabel, Modifier.weight(1f), color = darkBrown, fontSize = if (compact) 8.sp else 10.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                onDelete?.let { Icon(Icons.Filled.Delete, I18n.t("common.delete"), Modifier.size(if (compact) 14.dp else 18.dp).clickable(onClick = it), tint = brown) }
            }
            FileThumbnail(
                uri = uri,
                displayName = title,
                mediaKind = kind,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (compact) 84.dp else 112.dp)
                    .padding(top = 4.dp)
                    .background(cream)
                    .clickable(onClick = onPreview),
            )
            Text(title, modifier = Modifier.padding(top = 4.dp), color = darkBrown, fontSize = if (compact) 8.sp else 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("$dateText · ${formatFileSize(sizeBytes)}", color = Color.Gray, fontSize = if (compact) 7.sp else 9.sp, maxLines = 1)
            if (accountingLabel.isNotEmpty() || privacyLabel.isNotEmpty()) {
                Row(Modifier.padding(top = 3.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (accountingLabel.isNotEmpty()) Text(accountingLabel, color = Color.White, fontSize = 8.sp, modifier = Modifier.background(brown, RoundedCornerShape(8.dp)).padding(horizontal = 5.dp, vertical = 1.dp))
                    if (privacyLabel.isNotEmpty()) Text(privacyLabel, color = darkBrown, fontSize = 8.sp, modifier = Modifier.background(cream, RoundedCornerShape(8.dp)).padding(horizontal = 5.dp, vertical = 1.dp))
                }
            }
        }
    }
}
