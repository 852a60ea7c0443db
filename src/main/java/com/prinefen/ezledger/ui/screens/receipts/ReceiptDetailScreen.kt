/*
 * Shows one receipt by id: a header with a back button, then cards for its editable fields and
 * review state, its recognized text, and its files. Two repository flows feed it. The receipt is
 * wrapped in a list, so null means it has not been read yet and an empty list means there is no
 * such receipt. The second flow gives the media linked to the receipt. ReceiptFieldsEditor keeps
 * draft fields keyed on the receipt's updatedAt, validates the date and amount on every
 * recomposition, and saves an edited copy of the entity. parseDay turns a typed day into epoch
 * milliseconds in the app's time zone.
 */
package com.prinefen.ezledger.ui.screens.receipts

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.observeReceipt
import com.prinefen.ezledger.data.repository.observeReceiptMedia
import com.prinefen.ezledger.data.repository.saveReceiptFields
import com.prinefen.ezledger.ui.components.FileThumbnail
import com.prinefen.ezledger.ui.components.FullTextViewerButton
import com.prinefen.ezledger.ui.theme.Brown
import com.prinefen.ezledger.ui.theme.DarkBrown
import com.prinefen.ezledger.util.formatAmountInput
import com.prinefen.ezledger.util.formatFileSize
import com.prinefen.ezledger.util.formatShortDate
import com.prinefen.ezledger.util.parseAmountInputMinor
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * One receipt: its fields (editable and saved together), its review state, its recognized text and
 * the files it holds: its own file and the ones linked to it, which onSelectObject lets the user pick.
 */
@Composable
fun ReceiptDetailScreen(repository: EzLedgerRepository, receiptId: Long, onBack: () -> Unit, onSelectObject: () -> Unit) {
    // Null until the first read, then the receipt or nothing when there is none.
    val receipt by remember(repository, receiptId) { repository.observeReceipt(receiptId).map { listOfNotNull(it) } }
        .collectAsState(initial = null)
    // Starts as an empty list, so the no-files text can show until the first emission arrives.
    val media by remember(repository, receiptId) { repository.observeReceiptMedia(receiptId) }.collectAsState(initial = emptyList())

    // The header and all cards share one scrolling column. The cards are not a lazy list.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).safeDrawingPadding().padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, I18n.t("common.back"), tint = DarkBrown) }
            Text(I18n.t("receipt.detail.title"), color = DarkBrown, fontSize = 18.sp, fontWeight = FontWeight.Black)
        }
        // Before the first read, only the header is drawn, so "not found" never appears while the
        // receipt is still loading.
        val current = receipt ?: return@Column
        if (current.isEmpty()) {
            Text(I18n.t("receipt.detail.not_found"), color = Color.Gray)
        } else {
            // The list holds exactly one element here, because it comes from listOfNotNull of a
            // single value and is not empty, so single() cannot throw.
            ReceiptDetailCards(repository, current.single(), media, onSelectObject)
        }
    }
}

@Composable
private fun ReceiptDetailCards(repository: EzLedgerRepository, current: ReceiptEntity, media: List<MediaFileEntity>, onSelectObject: () -> Unit) {
    DetailCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(current.vendor, modifier = Modifier.weight(1f), color = DarkBrown, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            ReceiptStatusPill(current.reviewState)
        }
        // The editor receives the whole entity. Its drafts reset whenever a newer updatedAt
        // arrives through the receipt flow.
        ReceiptFieldsEditor(repository, current)
    }
    DetailCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(I18n.t("receipt.detail.ocr_text"), modifier = Modifier.weight(1f), color = Brown, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The viewer gets the raw recognized text even when it is blank. Only the preview
            // below substitutes the "not set" label.
            FullTextViewerButton(I18n.t("receipt.detail.ocr_text"), current.ocrText)
        }
        // The preview is clipped to four lines, and the full text stays reachable through the
        // viewer button.
        Text(current.ocrText.ifBlank { I18n.t("settings.notSet") }, color = Color.Gray, fontSize = 11.sp, maxLines = 4)
    }
    DetailCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(I18n.t("receipt.detail.files"), modifier = Modifier.weight(1f), color = Brown, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The file list below comes only from the media flow. Choices made through
            // onSelectObject appear here once that flow emits.
            TextButton(onClick = onSelectObject) { Text(I18n.t("association.select_title"), color = Brown, fontSize = 12.sp) }
        }
        if (media.isEmpty()) Text(I18n.t("receipt.detail.no_files"), color = Color.Gray, fontSize = 11.sp)
        media.forEach { file ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                FileThumbnail(file.uri, file.displayName, file.kind, Modifier.size(56.dp))
                Column {
                    Text(file.displayName, color = DarkBrown, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    // The date prefix, with its separator, is left out when the file has no
                    // positive creation time, so only the size shows.
                    val dated = if (file.sourceCreatedAt > 0) formatShortDate(file.sourceCreatedAt) + " · " else ""
                    Text(dated + formatFileSize(file.sizeBytes), color = Color.Gray, fontSize = 10.sp)
                }
            }
        }
    }
}

@Composable
private fun DetailCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE9DED3)),
    ) {
        // Every card gets the same inner padding and spacing, and the card's children are stacked
        // in this column.
        Column(Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}

// The fields start from the stored receipt and start again after each save. A date or amount that
// does not parse refuses the save and leaves the stored receipt as it was.
@Composable
private fun ReceiptFieldsEditor(repository: EzLedgerRepository, receipt: ReceiptEntity) {
    // Save coroutines are tied to the editor's composition and are cancelled if it leaves.
    val scope = rememberCoroutineScope()
    // Formatted the same way as the displayed date, so the edited text can be compared against it
    // later to tell whether the user touched the date.
    val initialDate = if (receipt.receiptDate > 0) formatShortDate(receipt.receiptDate) else ""
    // Keying on updatedAt means any change to the stored receipt discards unsaved drafts. While
    // the key is unchanged, drafts survive recomposition and configuration changes.
    var vendor by rememberSaveable(receipt.updatedAt) { mutableStateOf(receipt.vendor) }
    var date by rememberSaveable(receipt.updatedAt) { mutableStateOf(initialDate) }
    var amount by rememberSaveable(receipt.updatedAt) { mutableStateOf(formatAmountInput(receipt.amountMinor)) }
    var currency by rememberSaveable(receipt.updatedAt) { mutableStateOf(receipt.currency) }
    var subject by rememberSaveable(receipt.updatedAt) { mutableStateOf(receipt.subject) }
    // Not keyed on updatedAt, so the save message stays visible after the drafts reset to the
    // newly stored values.
    var saving by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Re-parsed on every recomposition. Null marks the field in error and blocks the save.
    val amountMinor = parseAmountInputMinor(amount)
    // An untouched date keeps its time of day; an edited one is the start of that day.
    val receiptDate = if (date == initialDate) receipt.receiptDate else parseDay(date)

    OutlinedTextField(vendor, { vendor = it }, Modifier.fillMaxWidth(), label = { Text(I18n.t("receipt.detail.vendor")) }, singleLine = true)
    // The error flag uses the same receiptDate the save would use. An untouched date is therefore
    // never in error, even if its display format is not one parseDay reads.
    OutlinedTextField(date, { date = it }, Modifier.fillMaxWidth(), label = { Text(I18n.t("receipt.detail.date")) }, isError = receiptDate == null, singleLine = true)
    OutlinedTextField(amount, { amount = it }, Modifier.fillMaxWidth(), label = { Text(I18n.t("receipt.detail.amount")) }, isError = amountMinor == null, singleLine = true)
    OutlinedTextField(currency, { currency = it }, Modifier.fillMaxWidth(), label = { Text(I18n.t("receipt.detail.currency")) }, singleLine = true)
    OutlinedTextField(subject, { subject = it }, Modifier.fillMaxWidth(), label = { Text(I18n.t("receipt.detail.subject")) }, singleLine = true)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Button(
            enabled = !saving,
            onClick = {
                if (amountMinor == null || receiptDate == null) {
                    // Nothing is written and the drafts stay as typed, so the user can correct
                    // them.
                    message = I18n.t("receipt.detail.invalid")
                } else {
                    // Disables the button and switches its label until the coroutine finishes.
                    saving = true
                    scope.launch {
                        // copy keeps every other field of the receipt as it was when this
                        // composition ran, including the review state and recognized text.
                        // Currency and subject are saved untrimmed.
                        val edited = receipt.copy(vendor = vendor, receiptDate = receiptDate, amountMinor = amountMinor, currency = currency, subject = subject)
                        // A failure shows its message. An error without a message leaves the
                        // message empty, and nothing is shown.
                        message = runCatching { repository.saveReceiptFields(edited) }
                            .fold({ I18n.t("receipt.detail.saved") }, { it.message.orEmpty() })
                        // Reset after success or failure alike, so the user can save again.
                        saving = false
                    }
                }
            },
        ) { Text(I18n.t(if (saving) "common.saving" else "common.save")) }
        if (message.isNotEmpty()) Text(message, color = Brown, fontSize = 11.sp)
    }
}

// The first moment of a yyyy-MM-dd day in the app's time zone; null when the text is no such day.
private fun parseDay(text: String): Long? = runCatching {
    // Reads an ISO-8601 local date after trimming. Text that is not such a day, or a time zone id
    // that ZoneId rejects, throws, and the throw becomes null.
    LocalDate.parse(text.trim()).atStartOfDay(ZoneId.of(I18n.localeSettings().timeZoneId)).toInstant().toEpochMilli()
}.getOrNull()
