package com.prinefen.ezledger.ui.screens.imports

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.createBitmap
import androidx.core.net.toUri
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.ui.components.FileThumbnail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Button that closes the seller editor.
private fun sellerEditorDismissButton(sellerEditor: MutableState<Boolean>): @Composable () -> Unit = {
            TextButton(onClick = { sellerEditor.value = false }) { Text(I18n.t("action.cancel")) }
        }

@Composable
private fun MediaPreview(uri: String?, kind: MediaKind, displayName: String, modifier: Modifier) {
    FileThumbnail(uri, displayName, kind, modifier = modifier)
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
