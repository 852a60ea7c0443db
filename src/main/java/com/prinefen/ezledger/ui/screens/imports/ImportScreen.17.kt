package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.darkBrown
import java.util.Locale

// This file holds part of the ImportScreen file-level functions: a document page
// placeholder card and the helper that maps a file name to its media kind.
// It uses no members declared in other parts of the file.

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
