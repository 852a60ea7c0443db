package com.prinefen.ezledger.ui.screens.categories

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialTaxonomy
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.CategoryFileRow
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.components.MaterialTypeChangeDialog
import com.prinefen.ezledger.ui.components.MediaPreviewDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val CategoryTabs = listOf(
  ImportTab.RECEIPT,
  ImportTab.BILL,
  ImportTab.ORDER,
  ImportTab.QUOTE,
  ImportTab.IMAGE,
  ImportTab.SCREENSHOT,
  ImportTab.VIDEO,
  ImportTab.PDF,
  ImportTab.WORD,
  ImportTab.EXCEL,
  ImportTab.OTHER,
)

@Composable
fun CategoryScreen(repository: EzLedgerRepository, initialTab: ImportTab = ImportTab.RECEIPT, initialWatermarkMode: Boolean = false, onReceipt: (Long) -> Unit, onMaterial: (Long) -> Unit = {}) {
  // Holds either an ImportTab name or the "WATERMARK" pseudo-tab.
  var selected by rememberSaveable(initialTab.name, initialWatermarkMode) { mutableStateOf(if (initialWatermarkMode) "WATERMARK" else initialTab.name) }
  val watermarkMode = selected == "WATERMARK"
  // "WATERMARK" is not an ImportTab constant, so valueOf throws and this falls back to RECEIPT. In
  // watermark mode selectedTab is then RECEIPT, but it does not drive filtering because type is
  // forced to PHOTO.
  val selectedTab = runCatching { ImportTab.valueOf(selected) }.getOrDefault(ImportTab.RECEIPT)
  val type = if (watermarkMode) MaterialType.PHOTO else MaterialType.fromTab(selectedTab)
  val rows by repository.categoryFiles().collectAsState(initial = emptyList())
  val definitions = MaterialTaxonomy.categories(type)
  // Type names are compared case-insensitively, and discarded duplicates never appear in any
  // folder.
  val files = rows.filter { it.materialType.equals(type.name, ignoreCase = true) && it.duplicateState != DuplicateState.DISCARDED }
  val grouped = files.groupBy { categoryCodeFor(it, type) }
  // Only folders that actually hold files are shown. Watermark mode hides all folders and shows
  // evidence groups instead.
  val visibleDefinitions = if (watermarkMode) emptyList() else definitions.filter { grouped[it.code].orEmpty().isNotEmpty() }
  val watermarkEvidence by repository.observeAllWatermarkEvidence().collectAsState(initial = emptyList())
  val rowsByMedia = remember(rows) { rows.associateBy { it.mediaId } }
  // The keys restart this producer when mode, evidence or rows change. Outside watermark mode
  // nothing is assigned, so the last computed groups are kept rather than cleared.
  val watermarkGroups by produceState(initialValue = emptyList<Pair<String, List<CategoryFileRow>>>(), watermarkMode, watermarkEvidence, rowsByMedia) {
    if (watermarkMode) {
      value = withContext(Dispatchers.Default) { buildWatermarkGroups(watermarkEvidence, rowsByMedia) }
    }
  }
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  var previewMedia by remember { mutableStateOf<MediaFileEntity?>(null) }
  // Keyed on the current type, so switching tabs resets the pending import-type choice to the new
  // tab's type.
  var selectedImportType by remember(type.ordinal) { mutableStateOf(type) }
  // Keyed on the previewed id. The analysis is loaded on IO and is null whenever no preview is
  // open.
  val previewAnalysis by produceState<DocumentAnalysisEntity?>(initialValue = null, key1 = previewMedia?.id) {
    value = previewMedia?.let { entity -> withContext(Dispatchers.IO) { analysisFor(repository, entity) } }
  }
  var changeImportTypeMedia by remember { mutableStateOf<MediaFileEntity?>(null) }
  var changingImportType by remember { mutableStateOf(false) }
  val categoryTabListState = rememberLazyListState()
  LaunchedEffect(watermarkMode, selectedTab) {
    // Index 0 is the row's natural start, so scrolling is skipped there. Every other tab,
    // including watermark at CategoryTabs.size, is scrolled into view whenever the selection
    // changes.
    val targetIndex = if (watermarkMode) CategoryTabs.size else CategoryTabs.indexOf(selectedTab).coerceAtLeast(0)
    if (targetIndex > 0) categoryTabListState.animateScrollToItem(targetIndex)
  }
  LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    item {
      ScrollableTabRow(
        selectedTabIndex = if (watermarkMode) CategoryTabs.size else CategoryTabs.indexOf(selectedTab).coerceAtLeast(0),
        edgePadding = 4.dp,
        indicator = { tabPositions ->
          if ((if (watermarkMode) CategoryTabs.size else CategoryTabs.indexOf(selectedTab)) >= 0) {
            // The watermark Tab is emitted after the CategoryTabs loop, so its position is
            // CategoryTabs.size. For example, with 11 category tabs the watermark tab is index 11.
            TabRowDefaults.PrimaryIndicator(Modifier.tabIndicatorOffset(tabPositions[if (watermarkMode) CategoryTabs.size else CategoryTabs.indexOf(selectedTab).coerceAtLeast(0)]))
          }
        },
      ) {
        CategoryTabs.forEach { tab ->
          Tab(selected = !watermarkMode && tab == selectedTab, onClick = { selected = tab.name }, text = { Text(tab.label) })
        }
        Tab(selected = watermarkMode, onClick = { selected = "WATERMARK" }, text = { Text(I18n.t("category.watermark")) })
      }
    }
    if (watermarkMode) {
      item { SectionTitle(I18n.t("category.watermark_evidence")) }
      if (watermarkGroups.isEmpty()) {
        item { Text(I18n.t("category.empty"), modifier = Modifier.padding(4.dp)) }
      } else {
        items(watermarkGroups, key = { it.first }) { group ->
          WatermarkEvidenceCard(group.first, group.second) { opened -> onMaterial(opened.mediaId) }
        }
      }
    }
    visibleDefinitions.forEach { definition ->
      val items = grouped[definition.code].orEmpty()
      item {
        CategoryFolderCard(
          title = MaterialTaxonomy.displayName(definition),
          count = items.size,
          onAll = { onMaterial(-1L) },
        )
      }
      items(items, key = { it.mediaId }) { entity ->
        CategoryFileCard(
          entity,
          onClick = { scope.launch { previewMedia = repository.getMediaFile(entity.mediaId) } },
          onMaterial = { onMaterial(entity.mediaId) },
        )
      }
    }
  }
  previewMedia?.let { entity ->
    MediaPreviewDialog(
      entity,
      onDismiss = { previewMedia = null },
      analysis = previewAnalysis,
      onChangeType = {
        selectedImportType = type
        changeImportTypeMedia = entity
      },
      changeTypeLabel = I18n.t("common.modify"),
    )
  }
  changeImportTypeMedia?.let { entity ->
    MaterialTypeChangeDialog(
      selectedType = type,
      importType = selectedImportType,
      saving = changingImportType,
      onImportTypeChange = { selectedImportType = it },
      onConfirm = {
        if (!changingImportType) {
          scope.launch {
            changingImportType = true
            runCatching {
              repository.changeImportType(entity, selectedImportType, context)
            }.onSuccess {
              // The preview is closed only if it still shows the media that was changed.
              if (previewMedia?.id == entity.id) previewMedia = null
              changeImportTypeMedia = null
            }.onFailure {
              android.widget.Toast.makeText(context, I18n.t("library.change_type_failed"), android.widget.Toast.LENGTH_SHORT).show()
            }
            // This is reset after both success and failure so the dialog never stays locked.
            changingImportType = false
          }
        }
      },
      onDismiss = { if (!changingImportType) changeImportTypeMedia = null },
    )
  }
}

@Composable
private fun CategoryFolderCard(title: String, count: Int, onAll: () -> Unit) {
  ElevatedCard(modifier = Modifier.fillMaxWidth()) {
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
      Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Folder, contentDescription = null, tint = Color(0xFF2F8F5B), modifier = Modifier.size(30.dp))
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
          Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
          Text(I18n.tf("category.folder_count", mapOf("count" to count)), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
      }
      Button(onClick = onAll) { Text(I18n.t("category.all")) }
    }
  }
}

@Composable
private fun CategoryFileCard(entity: CategoryFileRow, onClick: () -> Unit, onMaterial: () -> Unit) {
  Card(modifier = Modifier.fillMaxWidth().padding(start = 18.dp).clickable(onClick = onClick)) {
    Row(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
      MaterialThumbnail(
        mediaId = entity.mediaId,
        mediaType = entity.materialType,
        width = entity.width,
        height = entity.height,
        uri = entity.originalUri,
        filename = entity.filename,
        size = 48,
        modifier = Modifier.size(48.dp),
      )
      Column(modifier = Modifier.weight(1f).padding(start = 10.dp, end = 6.dp)) {
        Text(entity.filename, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // When sourceDate is blank, the first 10 characters of importTime are shown instead.
        Text("${formatFileSize(entity.fileSize)} | ${entity.sourceDate.ifBlank { entity.importTime.take(10) }}", color = MaterialTheme.colorScheme.onSurfaceVariant)
      }
      IconButton(onClick = onMaterial) { Icon(Icons.Default.Assignment, contentDescription = I18n.t("category.view_material")) }
    }
  }
}

@Composable
private fun WatermarkEvidenceCard(evidence: String, rows: List<CategoryFileRow>, onMaterial: (CategoryFileRow) -> Unit) {
  ElevatedCard(modifier = Modifier.fillMaxWidth()) {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Assignment, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
          Text(evidence, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
          Text(I18n.tf("category.watermark_count", mapOf("count" to rows.size)), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
      }
      rows.forEach { row ->
        TextButton(onClick = { onMaterial(row) }, modifier = Modifier.fillMaxWidth()) {
          MaterialThumbnail(
            mediaId = row.mediaId,
            mediaType = row.materialType,
            width = row.width,
            height = row.height,
            uri = row.originalUri,
            filename = row.filename,
            size = 42,
            modifier = Modifier.size(42.dp),
          )
          Text(row.filename, modifier = Modifier.weight(1f).padding(start = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
      }
    }
  }
}

/**
 * Any code the taxonomy does not list for this type folds into OTHER, so every file lands in some
 * group.
 */
private fun categoryCodeFor(row: CategoryFileRow, type: MaterialType): String {
  val supported = MaterialTaxonomy.categories(type).mapTo(mutableSetOf()) { it.code }
  val code = MaterialTaxonomy.resolveCode(row.category, row.materialType)
  return when {
    code == MaterialTaxonomy.OTHER -> MaterialTaxonomy.OTHER
    code in supported -> code
    else -> MaterialTaxonomy.OTHER
  }
}

private data class WatermarkEvidenceAccumulator(
  val displayText: String,
  val normalizedText: String,
  var totalEvidenceCount: Int = 0,
  val rowIds: MutableSet<Long> = linkedSetOf(),
  val rows: MutableMap<Long, CategoryFileRow> = linkedMapOf(),
)

private fun buildWatermarkGroups(
  evidence: List<WatermarkEvidenceEntity>,
  rowsByMedia: Map<Long, CategoryFileRow>,
): List<Pair<String, List<CategoryFileRow>>> {
  /**
   * The map is keyed by normalized token, so spelling variants of one watermark merge into a
   * single group. The group keeps the display text of the first evidence seen, and the linked map
   * preserves first-seen order for ties.
   */
  val aggregates = linkedMapOf<String, WatermarkEvidenceAccumulator>()
  evidence.forEach { item ->
    val row = rowsByMedia[item.mediaId] ?: return@forEach
    val displayText = WatermarkMarkerBlocklist.displayTextOrNull(item.text) ?: return@forEach
    val normalized = WatermarkMarkerBlocklist.normalizedTokenOrNull(displayText) ?: return@forEach
    val aggregate = aggregates.getOrPut(normalized) {
      WatermarkEvidenceAccumulator(displayText, normalized)
    }
    // totalEvidenceCount counts every hit, including repeats on the same media, while rowIds
    // counts each media only once.
    aggregate.totalEvidenceCount += 1
    aggregate.rowIds += item.mediaId
    // putIfAbsent keeps the first row per media, so a file appears once per group however many
    // hits it has.
    aggregate.rows.putIfAbsent(item.mediaId, row)
  }
  /**
   * Groups are ordered by distinct files first, then by total evidence hits, then alphabetically.
   * For example, a token on 3 files with 6 hits ranks above one on 3 files with 4 hits, and both
   * rank above a token on 2 files.
   */
  return aggregates.values
    .sortedWith(
      compareByDescending<WatermarkEvidenceAccumulator> { it.rowIds.size }
        .thenByDescending { it.totalEvidenceCount }
        .thenBy { it.displayText },
    )
    .map { aggregate -> aggregate.displayText to aggregate.rows.values.toList() }
}
