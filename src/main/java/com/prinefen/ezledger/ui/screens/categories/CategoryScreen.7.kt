package com.prinefen.ezledger.ui.screens.categories

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.PrivacyLevel
import com.prinefen.ezledger.data.local.CategoryFileRow
import com.prinefen.ezledger.ui.components.UnifiedFileThumbnailCard
import com.prinefen.ezledger.ui.theme.DarkBrown
import com.prinefen.ezledger.util.FileNumbering
import com.prinefen.ezledger.util.formatMoney
import com.prinefen.ezledger.util.formatShortDate

@Composable
private fun CategoryScrollHintLabel(text: String) {
    Box(contentAlignment = Alignment.Center) {
        Text(text, color = DarkBrown.copy(alpha = 0.86f), fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Compact cards fill the available width; otherwise every card is a fixed 168 dp wide.
 */
@Composable
internal fun CategoryFileCard(
    row: CategoryFileRow,
    displayNumber: Long,
    compact: Boolean,
    onPreview: () -> Unit,
    onDetails: () -> Unit
) {
    // Unknown or malformed material types fall back to OTHER
    val type = runCatching { MaterialType.valueOf(row.materialType.uppercase()) }.getOrDefault(MaterialType.OTHER)
    // The typed label gets displayNumber = null, so it depends only on the type and mediaId, and
    // the position number is appended after it by sequence. An eventDate of zero or less shows a
    // dash, a zero amount shows no money label, and any privacy level other than NORMAL shows the
    // private label.
    UnifiedFileThumbnailCard(
        fileNumberLabel = "${FileNumbering.typedLabel(type.label, displayNumber = null, mediaId = row.mediaId)} · ${FileNumbering.sequence(displayNumber)}",
        uri = row.uri,
        title = row.displayName,
        kind = row.kind,
        dateText = if (row.eventDate > 0) formatShortDate(row.eventDate) else "—",
        sizeBytes = row.sizeBytes,
        modifier = if (compact) Modifier.fillMaxWidth() else Modifier.width(168.dp),
        compact = compact,
        accountingLabel = if (row.amountMinor != 0L) formatMoney(row.amountMinor, row.currency ?: "") else "",
        privacyLabel = if (row.privacyLevel != PrivacyLevel.NORMAL) I18n.t("category.private") else "",
        onPreview = onPreview,
        onDetails = onDetails
    )
}
