/*
 * Shows an in-app grid of device files for an import tab and hands the ticked URIs back to the
 * caller. Lists come from MediaStoreScanner, filtered to the tab's kinds and sorted newest first.
 * Every load is stored in a process-wide cache per tab. The dialog first shows the cached list,
 * then replaces it with a fresh scan run on the IO dispatcher, so an earlier preparePickerFiles
 * call lets it open already filled. Selection is a set of URI strings that starts empty for each
 * tab.
 */
package com.prinefen.ezledger.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.net.toUri
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.scanner.MediaStoreScanner
import com.prinefen.ezledger.domain.model.ScannedMedia
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.ui.theme.offWhite
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The device files last listed for each tab, so a reopened picker shows them at once.
private val pickerFiles = ConcurrentHashMap<ImportTab, List<ScannedMedia>>()

/** Lists the device's files of the tab's kinds ahead of the picker (see preparePickerFiles' caller). */
internal fun preparePickerFiles(context: Context, category: ImportTab) {
    // The scan runs synchronously on the calling thread. Its result only fills the cache, and the
    // returned list is ignored here.
    loadPickerFiles(MediaStoreScanner(context), category)
}

// The tab's kinds, as its system picker's MIME types take them; newest first.
private fun loadPickerFiles(scanner: MediaStoreScanner, category: ImportTab): List<ScannedMedia> {
    // Null means no filter, so every scanned file is listed. In the else branch a tab whose kind
    // is null gets an empty set, and then no file passes the filter.
    val kinds: Set<MediaKind>? = when (category) {
        ImportTab.IMAGE, ImportTab.SCREENSHOT -> setOf(MediaKind.IMAGE, MediaKind.RECEIPT)
        ImportTab.BILL, ImportTab.ORDER, ImportTab.QUOTE -> setOf(MediaKind.PDF, MediaKind.IMAGE, MediaKind.RECEIPT, MediaKind.WORD)
        ImportTab.IMPORT_QUEUE, ImportTab.RECEIPT, ImportTab.ONE_RECEIPT_ONE_ITEM,
        ImportTab.WATERMARK, ImportTab.DUPLICATE, ImportTab.INTEGRATION, ImportTab.OTHER -> null
        else -> setOfNotNull(category.kind)
    }
    // A null scan result counts as no files. The sort key is the later of the two times, so a
    // recently edited file ranks as new. A file with both times 0 (unknown) sorts after every
    // dated one.
    val files = scanner.scan().orEmpty()
        .filter { kinds == null || it.kind in kinds }
        .sortedByDescending { maxOf(it.createdAt, it.modifiedAt) }
    // Each load overwrites the tab's cached list, also with an empty one.
    pickerFiles[category] = files
    return files
}

/**
 * The in-app picker: the device's files of the tab's kinds as a grid to tick, with the system
 * picker as the way to anything else.
 */
@Composable
fun AppFilePickerDialog(
    repository: EzLedgerRepository,
    category: ImportTab,
    onDismiss: () -> Unit,
    onUseSystemPicker: () -> Unit,
    onImportSelected: (List<Uri>) -> Unit,
) {
    // The initial value is the cached list, which is empty the first time a tab opens. The
    // producer restarts when category changes.
    val files by produceState(pickerFiles[category].orEmpty(), category) {
        value = withContext(Dispatchers.IO) { loadPickerFiles(repository.scanner, category) }
    }
    // Keyed on category, so switching tabs clears the ticks. The strings are the same URIs used as
    // grid item keys.
    var checked by remember(category) { mutableStateOf<Set<String>>(emptySet()) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize().padding(12.dp), shape = RoundedCornerShape(18.dp), color = offWhite) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(I18n.t("picker.title"), color = darkBrown, fontSize = 16.sp, fontWeight = FontWeight.Black)
                // While a tab's first scan is still running with nothing cached, this empty text
                // shows until the result arrives.
                if (files.isEmpty()) {
                    Text(I18n.t("picker.empty"), modifier = Modifier.weight(1f), color = Color.Gray, fontSize = 12.sp)
                } else {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keying by URI keeps each tile's composition state with its file when a
                        // new scan replaces the list.
                        items(files, key = { it.uri }) { file ->
                            val selected = file.uri in checked
                            // A new set is assigned on every tap rather than mutated, so the state
                            // change triggers recomposition.
                            Column(Modifier.clickable { checked = if (selected) checked - file.uri else checked + file.uri }) {
                                with(AppFilePickerItemContent(file, selected)) { Content() }
                            }
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TextButton(onClick = onUseSystemPicker) { Text(I18n.t("picker.system"), color = brown) }
                    // The weighted inner row pushes Cancel and Import to the right edge, leaving
                    // the system picker button on the left.
                    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = onDismiss) { Text(I18n.t("common.cancel"), color = brown) }
                        // Disabled while nothing is ticked, so onImportSelected is only called
                        // with at least one Uri. The URIs are parsed back from strings in set
                        // order.
                        Button(
                            onClick = { onImportSelected(checked.map { it.toUri() }) },
                            enabled = checked.isNotEmpty(),
                            colors = ButtonDefaults.buttonColors(containerColor = brown),
                        ) { Text(I18n.t("picker.import", "count" to checked.size)) }
                    }
                }
            }
        }
    }
}

/** A picked file's 100 dp preview: its thumbnail. */
@Composable
internal fun PickerPreview(file: ScannedMedia) {
    // The thumbnail fills whatever size the caller's layout gives it.
    FileThumbnail(file.uri, file.displayName, file.kind, Modifier.fillMaxSize())
}
