/*
 * Shows the user's imported files sorted into categories, with one tab per import kind plus a
 * watermark tab. CategoryScreen keeps the chosen tab as a saveable string and collects the
 * repository's category rows. It keeps only the rows of the tab's material type and groups them by
 * the code categoryCodeFor derives, and addCategoryItems then draws one section per category
 * definition that has rows. In watermark mode, buildWatermarkGroups runs off the main thread and
 * groups files by shared watermark text instead. The preview and type-change dialogs are driven by
 * MutableState holders that item callbacks set, so the type picker is reached only from an open
 * preview.
 */
package com.prinefen.ezledger.ui.screens.categories

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.i18n.LocalizedFormatters
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialCategoryDefinition
import com.prinefen.ezledger.core.model.MaterialTaxonomy
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.PrivacyLevel
import com.prinefen.ezledger.data.local.CategoryFileRow
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.categoryFiles
import com.prinefen.ezledger.data.repository.changeMaterialType
import com.prinefen.ezledger.data.repository.getMediaFile
import com.prinefen.ezledger.data.repository.observeAllWatermarkEvidence
import com.prinefen.ezledger.data.repository.receiptIdForMedia
import com.prinefen.ezledger.data.repository.requestDeleteMediaById
import com.prinefen.ezledger.ui.components.FileThumbnail
import com.prinefen.ezledger.ui.components.MaterialTypeChangeDialog
import com.prinefen.ezledger.ui.components.MediaPreviewDialog
import com.prinefen.ezledger.ui.components.UnifiedFileThumbnailCard
import com.prinefen.ezledger.ui.theme.Brown
import com.prinefen.ezledger.ui.theme.Cream
import com.prinefen.ezledger.ui.theme.DarkBrown
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.ui.theme.moss
import com.prinefen.ezledger.ui.theme.offWhite
import com.prinefen.ezledger.util.FileNumbering
import com.prinefen.ezledger.util.formatMoney
import com.prinefen.ezledger.util.formatShortDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Order of the tabs in the header. The watermark tab is drawn after the last entry, so its list
 * index equals CategoryTabs.size (11 with these entries). The header keys and the auto-scroll
 * effect both rely on that index.
 */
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

/**
 * Horizontal padding in dp for the header column only. Sections and empty cards use a literal 15
 * dp, so changing this value moves just the header.
 */
private const val CategoryHeaderHorizontalInset = 15

/**
 * Derives everything from the tab string on each recomposition: the material type, the filtered
 * and grouped rows, and the visible definitions. It then hands these to the lazy column builder.
 * onReceipt receives a receipt id and onMaterial a media id.
 */
@Composable
fun CategoryScreen(repository: EzLedgerRepository, initialTab: ImportTab = ImportTab.RECEIPT, initialWatermarkMode: Boolean = false, onReceipt: (Long) -> Unit, onMaterial: (Long) -> Unit = {}) {
    // Holds either an ImportTab name or the "WATERMARK" pseudo-tab.
    val tabName = rememberSaveable(initialTab.name, initialWatermarkMode) { mutableStateOf(if (initialWatermarkMode) "WATERMARK" else initialTab.name) }
    // Compares against the same literal that the header's watermark tab writes, so the two must
    // change together.
    val watermarkMode = tabNameValue(tabName) == "WATERMARK"
    // valueOf throws for the watermark literal or any unknown name, and the result falls back to
    // RECEIPT. In watermark mode selectedTab is therefore RECEIPT, but every use of it checks
    // watermarkMode first.
    val selectedTab = runCatching { ImportTab.valueOf(tabNameValue(tabName)) }.getOrDefault(ImportTab.RECEIPT)
    // Watermark mode reads photos, so the filter below keeps only PHOTO rows for the tab lists.
    val type = if (watermarkMode) MaterialType.PHOTO else MaterialType.fromTab(selectedTab)
    // Remembering the flow per repository keeps collectAsState from subscribing again on every
    // recomposition. The list is empty until the first emission, so the empty note shows briefly
    // at start.
    val rows = remember(repository) { repository.categoryFiles() }.collectAsState(initial = emptyList())
    // Definition order from the taxonomy sets the order of the sections on screen.
    val definitions = MaterialTaxonomy.categories(type)
    // The type comparison ignores case. Discarded duplicates are removed here, so they appear in
    // no category tab.
    val files = rowsValue(rows).filter { it.materialType.equals(type.name, ignoreCase = true) && it.duplicateState != DuplicateState.DISCARDED }
    // Rows whose derived code matches no definition are grouped but never shown, because sections
    // are built from definitions only.
    val grouped = files.groupBy { categoryCodeFor(it, type) }
    // Watermark mode shows no category sections. Otherwise, definitions without rows are dropped:
    // a type with six definitions and files under only two yields two sections.
    val visibleDefinitions = if (watermarkMode) emptyList() else definitions.filter { grouped[it.code].orEmpty().isNotEmpty() }
    // Remembered per repository like the rows flow, so evidence collection survives recomposition.
    val watermarkEvidence = remember(repository) { repository.observeAllWatermarkEvidence() }.collectAsState(initial = emptyList())
    // Maps media id to row across every material type, not only the current tab, so watermark
    // evidence can reach any non-discarded file. It is rebuilt only when the row list changes.
    // With repeated media ids, associateBy keeps the last row.
    val rowsByMedia = remember(rowsValue(rows)) { rowsValue(rows).filter { it.duplicateState != DuplicateState.DISCARDED }.associateBy { it.mediaId } }
    // Holds the last computed grouping and is written only in watermark mode. After leaving and
    // re-entering that mode, the previous result shows until the effect finishes recomputing.
    val watermarkGroups = remember { mutableStateOf(emptyList<Pair<String, List<CategoryFileRow>>>()) }
    // Restarts whenever the mode, the evidence list or the media map changes. A restart cancels
    // any grouping still running from the previous key set.
    LaunchedEffect(watermarkMode, watermarkEvidenceValue(watermarkEvidence), rowsByMedia) {
        if (watermarkMode) {
            // Grouping walks every evidence item, so it runs on Dispatchers.Default. The result is
            // stored after withContext returns to the effect's context.
            setWatermarkGroups(watermarkGroups, withContext(Dispatchers.Default) { buildWatermarkGroups(watermarkEvidenceValue(watermarkEvidence), rowsByMedia) })
        }
    }
    // Jobs launched here are cancelled when CategoryScreen leaves composition, including pending
    // previews and type changes.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The preview dialog is shown while this is non-null. It is set by the preview actions and
    // replaced by a successful type change.
    val previewMedia = remember { mutableStateOf<MediaFileEntity?>(null) }
    // Picker selection. It is reset to the tab's type whenever that type changes, because it is
    // keyed on the ordinal.
    val selectedType = remember(type.ordinal) { mutableStateOf(type) }
    // Looks up the stored document analysis on Dispatchers.IO whenever the previewed media id
    // changes. The value is null before loading finishes, when nothing is previewed, and when the
    // DAO returns null.
    val previewAnalysis = produceState<DocumentAnalysisEntity?>(initialValue = null, key1 = previewMediaValue(previewMedia)?.id) {
        value = previewMediaValue(previewMedia)?.let { entity -> withContext(Dispatchers.IO) { analysisFor(repository, entity) } }
    }
    // Media waiting for a type change; a non-null value shows the type picker.
    val pendingTypeMedia = remember { mutableStateOf<MediaFileEntity?>(null) }
    // True while a type change is running. The picker uses it, and dismissal is blocked while it
    // is set.
    val changingType = remember { mutableStateOf(false) }
    // The tab row's scroll state is created here so the effect below can scroll it.
    val categoryTabListState = rememberLazyListState()
    // Brings the chosen tab into view. Watermark mode targets index CategoryTabs.size, and an
    // unknown tab clamps from -1 to 0. Index 0 never triggers a scroll, so returning to the first
    // tab leaves the row where it is.
    LaunchedEffect(watermarkMode, selectedTab) {
        val targetIndex = if (watermarkMode) CategoryTabs.size else CategoryTabs.indexOf(selectedTab).coerceAtLeast(0)
        if (targetIndex > 0) categoryTabListState.animateScrollToItem(targetIndex)
    }
    // The outer list holds the spacer, header, notes and sections, with 12 dp between entries and
    // 28 dp of space at the bottom.
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        addCategoryItems(
            isWatermarkMode = watermarkMode,
            visibleDefinitions = visibleDefinitions,
            selectedTab = selectedTab,
            categoryTabListState = categoryTabListState,
            tabName = tabName,
            watermarkGroups = watermarkGroups,
            // A file opens the receipt made from it; one without a receipt opens as a material.
            onReceipt = { mediaId -> scope.launch { repository.receiptIdForMedia(mediaId)?.let(onReceipt) ?: onMaterial(mediaId) } },
            onMaterial = onMaterial,
            scope = scope,
            repository = repository,
            previewMedia = previewMedia,
            grouped = grouped,
            materialType = type,
        )
    }
    // The preview dialog draws over the list whenever previewMedia is set. Its modify action
    // starts the type picker for the shown entity.
    previewMediaValue(previewMedia)?.let { entity ->
        MediaPreviewDialog(
            entity,
            onDismiss = { setPreviewMedia(previewMedia, null) },
            analysis = previewAnalysisValue(previewAnalysis),
            onModify = materialChangeRequestAction(type, entity, selectedType, pendingTypeMedia),
            modifyText = I18n.t("common.modify"),
        )
    }
    // The type picker's first argument is the tab's type, not the entity's stored type. Dismissal
    // does nothing while a change is running, so the pending entity is not cleared during the
    // update.
    pendingTypeMediaValue(pendingTypeMedia)?.let { entity ->
        MaterialTypeChangeDialog(
            type,
            selectedTypeValue(selectedType),
            changingTypeValue(changingType),
            { setSelectedType(selectedType, it) },
            onConfirm = materialTypeSelectionAction(scope, changingType, repository, entity, selectedType, context, previewMedia, pendingTypeMedia),
            onDismiss = { if (!changingTypeValue(changingType)) setPendingTypeMedia(pendingTypeMedia, null) },
        )
    }
}

/**
 * Each accessor below reads or writes the given holder directly. A write recomposes every reader
 * of that holder.
 */
private fun tabNameValue(tabName: MutableState<String>): String = tabName.value

private fun setTabName(
    tabName: MutableState<String>,
    value: String
) {
    tabName.value = value
}

private fun rowsValue(rows: State<List<CategoryFileRow>>): List<CategoryFileRow> = rows.value

private fun watermarkEvidenceValue(watermarkEvidence: State<List<WatermarkEvidenceEntity>>): List<WatermarkEvidenceEntity> = watermarkEvidence.value

private fun watermarkGroupsValue(watermarkGroups: MutableState<List<Pair<String, List<CategoryFileRow>>>>): List<Pair<String, List<CategoryFileRow>>> = watermarkGroups.value

private fun setWatermarkGroups(
    watermarkGroups: MutableState<List<Pair<String, List<CategoryFileRow>>>>,
    value: List<Pair<String, List<CategoryFileRow>>>
) {
    watermarkGroups.value = value
}

private fun previewMediaValue(previewMedia: MutableState<MediaFileEntity?>): MediaFileEntity? = previewMedia.value

private fun setPreviewMedia(
    previewMedia: MutableState<MediaFileEntity?>,
    value: MediaFileEntity?
) {
    previewMedia.value = value
}

private fun pendingTypeMediaValue(pendingTypeMedia: MutableState<MediaFileEntity?>): MediaFileEntity? = pendingTypeMedia.value

private fun setPendingTypeMedia(
    pendingTypeMedia: MutableState<MediaFileEntity?>,
    value: MediaFileEntity?
) {
    pendingTypeMedia.value = value
}

private fun selectedTypeValue(selectedType: MutableState<MaterialType>): MaterialType = selectedType.value

private fun setSelectedType(
    selectedType: MutableState<MaterialType>,
    value: MaterialType
) {
    selectedType.value = value
}

private fun changingTypeValue(changingType: MutableState<Boolean>): Boolean = changingType.value

private fun setChangingType(
    changingType: MutableState<Boolean>,
    value: Boolean
) {
    changingType.value = value
}

private fun previewAnalysisValue(previewAnalysis: State<DocumentAnalysisEntity?>): DocumentAnalysisEntity? = previewAnalysis.value

/**
 * Suspends on the DAO lookup keyed by media id. It is called from produceState inside
 * Dispatchers.IO.
 */
private suspend fun analysisFor(repository: EzLedgerRepository, entity: MediaFileEntity): DocumentAnalysisEntity? =
    repository.documentAnalysisDao.get(entity.id)

// Fills the category list: spacer and tab header, then the watermark groups or an
// empty note, then one section per visible category definition.
private fun LazyListScope.addCategoryItems(
    isWatermarkMode: Boolean,
    visibleDefinitions: List<MaterialCategoryDefinition>,
    selectedTab: ImportTab,
    categoryTabListState: LazyListState,
    tabName: MutableState<String>,
    watermarkGroups: MutableState<List<Pair<String, List<CategoryFileRow>>>>,
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit,
    scope: CoroutineScope,
    repository: EzLedgerRepository,
    previewMedia: MutableState<MediaFileEntity?>,
    grouped: Map<String, List<CategoryFileRow>>,
    materialType: MaterialType
) {
    // Top gap before the header.
    item {
        Spacer(modifier = Modifier.height(12.dp))
    }
    // The header is an item of the outer list, so it scrolls away with the content.
    item {
        CategoryTabHeader(
            categoryTabListState = categoryTabListState,
            watermarkMode = isWatermarkMode,
            selectedTab = selectedTab,
            tabName = tabName,
        )
    }
    // Watermark mode shows either one note or one item per watermark group, never category
    // sections.
    if (isWatermarkMode) {
        if (watermarkGroupsValue(watermarkGroups).isEmpty()) {
            // Also shown before the first grouping finishes, since the holder starts as an empty
            // list.
            item(key = "watermark-empty") { CategoryEmptyState("暂无符合标准的水印证据") }
        } else {
            // Items follow the order that buildWatermarkGroups returns and are keyed by display
            // text.
            watermarkGroupsValue(watermarkGroups).forEach { (displayText, groupRows) ->
                item(key = "watermark-$displayText") {
                    // Deletion is launched with an empty completion callback, so this screen takes
                    // no follow-up action of its own after a delete.
                    watermarkCategoryItem(
                        title = displayText,
                        materials = groupRows,
                        onReceipt = onReceipt,
                        onMaterial = onMaterial,
                        scope = scope,
                        repository = repository,
                        previewMedia = previewMedia,
                        onDelete = { scope.launch { repository.requestDeleteMediaById(it) {} } }
                    )
                }
            }
        }
    } else if (visibleDefinitions.isEmpty()) {
        // The key includes the tab name, so switching between two empty tabs gives distinct items.
        item(key = "category-empty-${selectedTab.name}") {
            // Only ORDER and QUOTE get their own wording; categoryEmptyMessage handles the rest.
            CategoryEmptyState(categoryEmptyMessage(selectedTab))
        }
    }
    // Runs in both modes, but visibleDefinitions is empty in watermark mode, so no sections follow
    // the groups there.
    visibleDefinitions.forEach { definition ->
        val definitionRows = grouped[definition.code].orEmpty()
        // Combining the type and the code keeps keys distinct when different tabs' taxonomies
        // share codes.
        item(key = "section-${materialType.name}-${definition.code}") {
            materialCategoryItem(
                definition = definition,
                materials = definitionRows,
                materialType = materialType,
                onReceipt = onReceipt,
                onMaterial = onMaterial,
                scope = scope,
                repository = repository,
                previewMedia = previewMedia,
                onDelete = { scope.launch { repository.requestDeleteMediaById(it) {} } }
            )
        }
    }
}

// Header column of the category screen: the title and subtitle, and a horizontal row of
// selectable category tabs followed by a watermark tab.
@Composable
private fun LazyItemScope.CategoryTabHeader(
    categoryTabListState: LazyListState,
    watermarkMode: Boolean,
    selectedTab: ImportTab,
    tabName: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(horizontal = CategoryHeaderHorizontalInset.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = I18n.t("category.title"),
            color = darkBrown,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black,
        )
        Text(
            text = I18n.t("category.subtitle"),
            color = Color.Gray,
            fontSize = 12.sp,
        )
        // Uses the state held by CategoryScreen, so its auto-scroll effect can move this row.
        LazyRow(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
            state = categoryTabListState,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One slot after the categories holds the watermark tab. Keys are enum names plus the
            // watermark literal, the same strings that tabName stores.
            items(
                count = CategoryTabs.size + 1,
                key = { index ->
                    if (index == CategoryTabs.size) "WATERMARK" else CategoryTabs[index].name
                },
            ) { index ->
                if (index < CategoryTabs.size) {
                    val tab = CategoryTabs[index]
                    // A category tab is never highlighted while the watermark tab is active.
                    val selected = !watermarkMode && tab == selectedTab
                    // A click writes the enum name into the saveable tab state. The lambda is
                    // remembered per tab so the clickable receives a stable handler.
                    val onClick = remember(tabName, tab.ordinal) { { setTabName(tabName, tab.name) } }
                    Surface(
                        modifier = Modifier.clickable(onClick = onClick),
                        shape = RoundedCornerShape(24.dp),
                        color = if (selected) brown else Color.White,
                        border = BorderStroke(1.dp, if (selected) brown else Color(0xFFE9DED3)),
                    ) {
                        Text(
                            text = categoryTabLabel(tab),
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                            color = if (selected) Color.White else darkBrown,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                    }
                } else {
                    // Writes the literal that CategoryScreen tests to enter watermark mode.
                    val onClick = remember(tabName) { { tabName.value = "WATERMARK" } }
                    Surface(
                        modifier = Modifier.clickable(onClick = onClick),
                        shape = RoundedCornerShape(24.dp),
                        color = if (watermarkMode) brown else Color.White,
                        border =
                            BorderStroke(
                                1.dp,
                                if (watermarkMode) brown else Color(0xFFE9DED3),
                            ),
                    ) {
                        Text(
                            text = I18n.t("category.tab_watermark"),
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                            color = if (watermarkMode) Color.White else darkBrown,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Binds one definition's rows to a CategorySection. It adds a preview action that loads the media
 * into the shared preview holder.
 */
@Composable
private fun LazyItemScope.materialCategoryItem(
    definition: MaterialCategoryDefinition,
    materials: List<CategoryFileRow>,
    materialType: MaterialType,
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit,
    scope: CoroutineScope,
    repository: EzLedgerRepository,
    previewMedia: MutableState<MediaFileEntity?>,
    onDelete: (Long) -> Unit,
) {
    CategorySection(
        definition = definition,
        rows = materials,
        materialType = materialType,
        onReceipt = onReceipt,
        onMaterial = onMaterial,
        onPreview = rememberMaterialPreviewAction(
            scope = scope,
            repository = repository,
            previewMedia = previewMedia,
        ),
        onDelete = onDelete,
    )
}

/**
 * Binds one watermark group to its section. Its preview works like the category sections' preview.
 */
@Composable
private fun LazyItemScope.watermarkCategoryItem(
    title: String,
    materials: List<CategoryFileRow>,
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit,
    scope: CoroutineScope,
    repository: EzLedgerRepository,
    previewMedia: MutableState<MediaFileEntity?>,
    onDelete: (Long) -> Unit,
) {
    WatermarkCategorySection(
        title = title,
        rows = materials,
        onReceipt = onReceipt,
        onMaterial = onMaterial,
        onPreview = rememberWatermarkPreviewAction(
            scope = scope,
            repository = repository,
            previewMedia = previewMedia,
        ),
        onDelete = onDelete,
    )
}

/**
 * Builds a click handler that fetches the media by id in a coroutine and stores it in
 * previewMedia, which opens the dialog in CategoryScreen. It is remembered per scope and
 * repository. The trailing Unit makes the lambda return Unit rather than the launched Job.
 */
@Composable
private fun rememberMaterialPreviewAction(
    scope: CoroutineScope,
    repository: EzLedgerRepository,
    previewMedia: MutableState<MediaFileEntity?>,
) = remember(scope, repository) {
    { mediaId: Long ->
        scope.launch {
            // If getMediaFile returns null, the holder is cleared and no preview is shown.
            previewMedia.value = repository.getMediaFile(mediaId)
        }
        Unit
    }
}

// Opens the type picker for the media, preselecting its current type.
private fun materialChangeRequestAction(
    materialType: MaterialType,
    media: MediaFileEntity,
    selectedType: MutableState<MaterialType>,
    pendingTypeMedia: MutableState<MediaFileEntity?>,
): () -> Unit = {
    selectedType.value = materialType
    pendingTypeMedia.value = media
}

// Applies the selected type to the media in the background.
private fun materialTypeSelectionAction(
    scope: CoroutineScope,
    changingType: MutableState<Boolean>,
    repository: EzLedgerRepository,
    media: MediaFileEntity,
    selectedType: MutableState<MaterialType>,
    context: Context,
    previewMedia: MutableState<MediaFileEntity?>,
    pendingTypeMedia: MutableState<MediaFileEntity?>,
): () -> Unit = {
    setChangingType(changingType, true)
    scope.launch {
        // On success, the preview switches to the entity that changeMaterialType returns, and the
        // picker closes. On failure, the picker stays open with its selection, and a short toast
        // is shown.
        runCatching {
            previewMedia.value = repository.changeMaterialType(context, media, selectedType.value)
            pendingTypeMedia.value = null
        }.onFailure {
            android.widget.Toast.makeText(context, I18n.t("library.change_type_failed"), android.widget.Toast.LENGTH_SHORT).show()
        }
        // Runs after either outcome, so the picker can be dismissed again.
        changingType.value = false
    }
}

/**
 * Matches rememberMaterialPreviewAction; this one serves the watermark tiles.
 */
@Composable
private fun rememberWatermarkPreviewAction(
    scope: CoroutineScope,
    repository: EzLedgerRepository,
    previewMedia: MutableState<MediaFileEntity?>,
) = remember(scope, repository) {
    { mediaId: Long ->
        scope.launch {
            previewMedia.value = repository.getMediaFile(mediaId)
        }
        Unit
    }
}

/**
 * Rounded, lightly tinted card with centred grey text. It is used for both the watermark note and
 * the per-tab empty note.
 */
@Composable
private fun CategoryEmptyState(
    message: String,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 6.dp),
        shape = RoundedCornerShape(18.dp),
        color = Cream.copy(alpha = 0.55f),
        border = BorderStroke(1.dp, Color(0xFFE9DED3)),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = message,
                color = Color.Gray,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Only ORDER and QUOTE have their own messages; every other tab shares the default key.
 */
private fun categoryEmptyMessage(tab: ImportTab): String = when (tab) {
    ImportTab.ORDER -> I18n.t("category.empty_order")
    ImportTab.QUOTE -> I18n.t("category.empty_quote")
    else -> I18n.t("category.empty_default")
}

/**
 * Maps each tab to its I18n label key. OTHER, and any enum value not listed, takes the else
 * branch.
 */
private fun categoryTabLabel(tab: ImportTab): String = when (tab) {
    ImportTab.ORDER -> I18n.t("category.tab_order_classification")
    ImportTab.QUOTE -> I18n.t("category.tab_quote")
    ImportTab.RECEIPT -> I18n.t("category.tab_receipt")
    ImportTab.BILL -> I18n.t("category.tab_bill")
    ImportTab.IMAGE -> I18n.t("category.tab_photo")
    ImportTab.SCREENSHOT -> I18n.t("category.tab_screenshot")
    ImportTab.VIDEO -> I18n.t("category.tab_video")
    ImportTab.PDF -> I18n.t("category.tab_pdf")
    ImportTab.WORD -> I18n.t("category.tab_word")
    ImportTab.EXCEL -> I18n.t("category.tab_excel")
    else -> I18n.t("category.tab_other")
}

// A titled column containing a horizontal row of watermark items, keyed by media id.
@Composable
private fun WatermarkCategorySection(
    title: String,
    rows: List<CategoryFileRow>,
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit,
    onPreview: (Long) -> Unit,
    onDelete: (Long) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp)
    ) {
        Text(title, color = darkBrown, fontSize = 14.sp, fontWeight = FontWeight.Black)
        // Each group remembers its own scroll position.
        LazyRow(
            modifier = Modifier.fillMaxWidth().padding(top = 9.dp),
            state = rememberLazyListState(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Keys are unique because buildWatermarkGroups holds each media id at most once per
            // group.
            items(rows, key = { it.mediaId }) { row ->
                val mediaId = row.mediaId
                // Fixed 230 by 300 dp tile. The image fills it, with usage buttons in the top
                // corners and preview and delete along the bottom.
                Box(
                    modifier = Modifier.size(230.dp, 300.dp),
                    contentAlignment = Alignment.Center
                ) {
                    WatermarkImage(row)
                    // Routes through CategoryScreen's handler, which opens the receipt linked to
                    // the media or falls back to the material view.
                    AddUsageButton("RECEIPT", "收款码", Alignment.TopStart) { onReceipt(mediaId) }
                    // Opens the media as a material directly.
                    AddUsageButton("MATERIAL", "物料水印", Alignment.TopEnd) { onMaterial(mediaId) }
                    // Loads the media and opens the preview dialog.
                    Button(
                        modifier = Modifier.align(Alignment.BottomCenter).height(34.dp),
                        border = BorderStroke(1.dp, Color.White),
                        colors = ButtonDefaults.buttonColors(containerColor = offWhite),
                        shape = RoundedCornerShape(8.dp),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
                        onClick = { onPreview(mediaId) }
                    ) {
                        Text("预览", color = darkBrown, fontSize = 12.sp, fontWeight = FontWeight.Black)
                    }
                    // Passes the media id to the section's delete callback.
                    Surface(
                        modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp).clickable { onDelete(mediaId) },
                        shape = RoundedCornerShape(8.dp),
                        color = brown,
                    ) {
                        Icon(Icons.Filled.Delete, I18n.t("common.delete"), Modifier.padding(5.dp).size(18.dp), tint = Color.White)
                    }
                }
            }
        }
    }
}

// The whole photo, filling its tile.
@Composable
private fun WatermarkImage(row: CategoryFileRow) {
    FileThumbnail(row.uri, row.displayName, row.kind, Modifier.fillMaxSize())
}

// A labelled button in one corner of a watermark tile; receipt and material buttons differ in colour.
@Composable
private fun BoxScope.AddUsageButton(kind: String, label: String, alignment: Alignment, onClick: () -> Unit) {
    // Any kind other than the receipt literal gets the moss colour.
    Surface(
        modifier = Modifier.align(alignment).padding(6.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = if (kind == "RECEIPT") brown else moss,
    ) {
        Text("+ $label", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws one category: a header with the definition label and a summary, then a horizontally
 * scrolling row of cards. The summary counts every row but adds up only non-zero amounts.
 */
@Composable
private fun CategorySection(
    definition: MaterialCategoryDefinition,
    rows: List<CategoryFileRow>,
    materialType: MaterialType,
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit,
    onPreview: (Long) -> Unit,
    onDelete: (Long) -> Unit
) {
    // Sum of non-zero amounts per currency (missing currency grouped under "")
    val totalsByCurrency = rows.filter { it.amountMinor != 0L }.groupBy { it.currency.orEmpty() }
        .mapValues { (_, stats) -> stats.sumOf { it.amountMinor } }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight gives the label the remaining width, pushing the summary to the right edge.
            Text(
                definition.label,
                color = darkBrown,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.weight(1f)
            )
            // The count covers every row, including zero-amount ones. Rows of 1200 and 500 in USD,
            // one of 0, and one of 300 with no currency give a count of 4. The totals are 1700
            // under USD and 300 under the empty key, all in minor units.
            Text(
                text = I18n.t(
                    "category.summary",
                    "count" to rows.size,
                    "amount" to LocalizedFormatters.moneyTotals(totalsByCurrency)
                ),
                color = Color.Gray,
                fontSize = 10.sp,
                textAlign = TextAlign.End,
                fontWeight = FontWeight.Bold
            )
        }
        // The state sits outside the row so the scroll hints in CategorySectionBox read and drive
        // the same state.
        val scrollState = rememberLazyListState()
        // This outer box only adds the top gap; the inner BoxWithConstraints measures the width.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(top = 9.dp)) {
            CategorySectionBox(materialType, scrollState, rows, { onPreview(it.mediaId) }, { onReceipt(it.mediaId) }, { onMaterial(it.mediaId) }, { onDelete(it.mediaId) })
        }
    }
}

/**
 * Sizes the cards according to the material type. It overlays back and forward hint buttons only
 * when the row can scroll in that direction.
 */
@Composable
private fun CategorySectionBox(
    materialType: MaterialType,
    listState: LazyListState,
    rows: List<CategoryFileRow>,
    onPreview: (CategoryFileRow) -> Unit,
    onReceipt: (CategoryFileRow) -> Unit,
    onMaterial: (CategoryFileRow) -> Unit,
    onDelete: (CategoryFileRow) -> Unit,
) {
    val scope = rememberCoroutineScope()
    BoxWithConstraints {
        // Every type except RECEIPT uses the compact layout.
        val compact = materialType != MaterialType.RECEIPT
        val gap = if (compact) 6.dp else 9.dp
        // Compact mode fits four cards across. At 360 dp with a 6 dp gap, each card is (360 − 18)
        // / 4 = 85.5 dp, and never narrower than 72 dp. Receipt cards are a fixed 168 dp.
        val itemWidth = if (compact) ((maxWidth - gap * 3) / 4f).coerceAtLeast(72.dp) else 168.dp
        // Number of items skipped per click on a scroll hint
        val scrollStep = if (compact) 4 else 2
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(vertical = if (compact) 1.dp else 2.dp),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            itemsIndexed(rows, key = { _, row -> row.mediaId }) { index, row ->
                // The card fills the item width; its number is the position in the section.
                Box(Modifier.width(itemWidth)) {
                    // Details follow the section's type: receipt sections call onReceipt and every
                    // other section calls onMaterial. CategorySection turns each into a media-id
                    // callback.
                    CategoryFileCard(
                        row = row,
                        displayNumber = index + 1L,
                        compact = compact,
                        onPreview = { onPreview(row) },
                        onDetails = {
                            if (materialType == MaterialType.RECEIPT) onReceipt(row)
                            else onMaterial(row)
                        },
                        onDelete = { onDelete(row) },
                    )
                }
            }
        }
        // Moves back scrollStep items from the first visible one, clamped at 0. With the first
        // visible item at 6 and a step of 4, it lands on 2; from 1, it lands on 0.
        if (listState.canScrollBackward) {
            CategoryScrollHint(
                text = "‹",
                modifier = Modifier.align(Alignment.CenterStart),
                onClick = {
                    scope.launch {
                        listState.animateScrollToItem((listState.firstVisibleItemIndex - scrollStep).coerceAtLeast(0))
                    }
                },
            )
        }
        // Moves forward, clamped to the last index and then to 0, for an empty list whose
        // lastIndex is -1. With 10 rows, the first visible at 8 and a step of 4, min(12, 9) gives
        // 9.
        if (listState.canScrollForward) {
            CategoryScrollHint(
                text = "›",
                modifier = Modifier.align(Alignment.CenterEnd),
                onClick = {
                    scope.launch {
                        listState.animateScrollToItem(
                            (listState.firstVisibleItemIndex + scrollStep).coerceAtMost(rows.lastIndex).coerceAtLeast(0)
                        )
                    }
                },
            )
        }
    }
}

/**
 * 34 dp translucent circle with a light shadow that holds one arrow glyph.
 */
@Composable
private fun CategoryScrollHint(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier
            .width(34.dp)
            .height(34.dp)
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = Color.White.copy(alpha = 0.78f),
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, Brown.copy(alpha = 0.38f)),
    ) {
        CategoryScrollHintLabel(text)
    }
}

/**
 * Centres the glyph inside the circle.
 */
@Composable
private fun CategoryScrollHintLabel(text: String) {
    Box(contentAlignment = Alignment.Center) {
        Text(text, color = DarkBrown.copy(alpha = 0.86f), fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun CategoryFileCard(
    row: CategoryFileRow,
    displayNumber: Long,
    compact: Boolean,
    onPreview: () -> Unit,
    onDetails: () -> Unit,
    onDelete: () -> Unit
) {
    // Unknown or malformed material types fall back to OTHER
    val type = runCatching { MaterialType.valueOf(row.materialType.uppercase()) }.getOrDefault(MaterialType.OTHER)
    // An empty string hides a label: a zero amount or NORMAL privacy gives an empty string, and a
    // non-positive eventDate shows a dash. Compact cards fill the item width; others are fixed at
    // 168 dp, matching CategorySectionBox.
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
        onDetails = onDetails,
        onDelete = onDelete
    )
}

// Resolves a row's category code for the given material type: an exact taxonomy match wins,
// otherwise the code is guessed from keywords in the business code, document type and visual labels.
private fun categoryCodeFor(row: CategoryFileRow, materialType: MaterialType): String {
    // Only the text before the first 、 counts, trimmed and upper-cased. A value that lists several
    // codes therefore resolves by its first code.
    val raw = row.businessCategoryCode.substringBefore('、').trim().uppercase()
    val exact = MaterialTaxonomy.categories(materialType).firstOrNull { it.code.equals(raw, ignoreCase = true) }
    // Returns the taxonomy's own spelling of the code, whatever the stored case.
    if (exact != null) return exact.code
    // Receipts never use keyword guessing; receiptUiCode decides their code.
    if (materialType == MaterialType.RECEIPT) return MaterialTaxonomy.receiptUiCode(raw)
    val docType = row.documentType.name.uppercase()
    // Visual labels are tested as one upper-cased string, so each contains check matches a
    // substring anywhere in it.
    val labels = row.localVisualLabels.uppercase()
    // Each branch tests conditions in a fixed order and the first match wins. A type with no
    // branch of its own takes the code of the last definition in its taxonomy.
    return when (materialType) {
        MaterialType.PHOTO -> when {
            // Raw "PRODUCT_BUSINESS" hits PRODUCT on this line before BUSINESS on the next, which
            // gives PHOTO_PURCHASED_ITEM.
            listOf("PURCHASED", "PURCHASE", "ITEM", "PRODUCT", "PACKAGE", "SERIAL", "MODEL_LABEL", "WARRANTY", "INSTALLATION", "DELIVERY", "INVENTORY", "RETURN", "DAMAGED").any(raw::contains) || labels.contains("PRODUCT") || labels.contains("BARCODE") -> "PHOTO_PURCHASED_ITEM"
            listOf("BUSINESS", "PROJECT", "MEETING", "EVENT", "TEAM", "CLIENT", "MARKETING", "OFFICE", "WORKSITE", "SERVICE", "REPAIR", "INSPECTION").any(raw::contains) -> "PHOTO_BUSINESS_PROJECT"
            listOf("TRAVEL", "LOCATION", "HOTEL", "RESTAURANT", "TRANSPORT", "PARKING", "OUTDOOR", "ROUTE").any(raw::contains) || labels.contains("LANDMARK") || labels.contains("NATURE") || labels.contains("ROAD") -> "PHOTO_TRAVEL_LOCATION"
            listOf("PROPERTY", "ASSET", "ROOM", "RENOVATION", "FURNITURE", "VEHICLE", "EQUIPMENT", "METER").any(raw::contains) || labels.contains("HOUSE") || labels.contains("FURNITURE") -> "PHOTO_PROPERTY_ASSET"
            listOf("EVIDENCE", "PROOF", "CONDITION", "LEGAL", "ID_RECORD").any(raw::contains) || raw.contains("DOCUMENT_EVIDENCE") -> "PHOTO_EVIDENCE_RECORD"
            listOf("HOME", "FAMILY", "LIFE", "CHILD", "PET", "PORTRAIT", "FRIEND", "COOKING", "DAILY").any(raw::contains) || labels.contains("PERSON") || labels.contains("FAMILY") || labels.contains("FOOD") -> "PHOTO_HOME_LIFE"
            else -> "PHOTO_OTHER"
        }
        MaterialType.SCREENSHOT -> when {
            // Document type is checked alongside the raw code, so a RECEIPT document becomes
            // SCREENSHOT_RECEIPT even if raw mentions a bill.
            docType == "RECEIPT" || raw.contains("RECEIPT") -> "SCREENSHOT_RECEIPT"
            docType == "BILL" || docType == "UTILITY_BILL" || docType == "CREDIT_CARD_STATEMENT" || raw.contains("BILL") || raw.contains("INVOICE") -> "SCREENSHOT_BILL"
            docType == "QUOTE" || raw.contains("QUOTE") || raw.contains("ESTIMATE") -> "SCREENSHOT_QUOTE"
            raw.contains("CHAT") || raw.contains("MESSAGE") || raw.contains("CONVERSATION") -> "SCREENSHOT_CHAT"
            raw.contains("WEB") || raw.contains("BROWSER") -> "SCREENSHOT_WEB"
            raw.contains("TRANSACTION") || raw.contains("PAYMENT") || raw.contains("PROOF_PAYMENT") || raw.contains("CONFIRMATION") -> "SCREENSHOT_TRANSACTION"
            else -> "SCREENSHOT_OTHER"
        }
        MaterialType.BILL -> when {
            docType == "CREDIT_CARD_STATEMENT" || raw.contains("CREDIT_CARD") -> "BILL_CREDIT_CARD"
            // Utility-like matches split again: TELECOM, PHONE or INTERNET in raw gives
            // BILL_TELECOM, and anything else gives BILL_UTILITY. A UTILITY_BILL with raw
            // "INTERNET_FEE" becomes BILL_TELECOM.
            docType == "UTILITY_BILL" || raw.contains("UTILIT") || raw.contains("ELECTRIC") || raw.contains("WATER") || raw.contains("TELECOM") ->
                if (raw.contains("TELECOM") || raw.contains("PHONE") || raw.contains("INTERNET")) "BILL_TELECOM" else "BILL_UTILITY"
            raw.contains("LEASE") || raw.contains("RENT") -> "BILL_LEASE"
            raw.contains("SERVICE") || raw.contains("PROFESSIONAL") -> "BILL_SERVICE"
            raw.contains("PURCHASE") || raw.contains("OFFICE") -> "BILL_PURCHASE"
            else -> "BILL_PENDING"
        }
        // Substring stems such as ENGINEER and SUPPL also match longer words that begin with them.
        MaterialType.QUOTE -> when {
            raw.contains("ENGINEER") || raw.contains("CONSTRUCTION") -> "QUOTE_ENGINEERING"
            raw.contains("INSURANCE") -> "QUOTE_INSURANCE"
            raw.contains("SERVICE") || raw.contains("PROFESSIONAL") -> "QUOTE_SERVICE"
            raw.contains("PURCHASE") || raw.contains("OFFICE") || raw.contains("SUPPL") -> "QUOTE_PURCHASE"
            else -> "QUOTE_OTHER"
        }
        // Orders always land in OTHER_OTHER, whatever their keywords.
        MaterialType.ORDER -> "OTHER_OTHER"
        // SERVICE and CONSTRUCTION are tested before BUSINESS, so "BUSINESS_SERVICE" gives
        // VIDEO_SERVICE.
        MaterialType.VIDEO -> when {
            raw.contains("SERVICE") || raw.contains("CONSTRUCTION") -> "VIDEO_SERVICE"
            raw.contains("BUSINESS") || raw.contains("PROJECT") -> "VIDEO_BUSINESS"
            raw.contains("TRAVEL") || raw.contains("LOCATION") -> "VIDEO_TRAVEL_PROPERTY"
            raw.contains("PROPERTY") || raw.contains("ASSET") || raw.contains("HOUSE") -> "VIDEO_ASSET"
            raw.contains("EVIDENCE") || raw.contains("RECORD") -> "VIDEO_EVIDENCE"
            raw.contains("HOME") || raw.contains("FAMILY") || raw.contains("LIFE") -> "VIDEO_FAMILY"
            else -> "VIDEO_OTHER"
        }
        MaterialType.PDF -> when {
            // Document types settle most PDFs before raw keywords are read. A PDF whose type is
            // CONTRACT gives PDF_CONTRACT even if raw mentions a report.
            docType in setOf("RECEIPT", "BILL", "INVOICE", "UTILITY_BILL", "CREDIT_CARD_STATEMENT") || raw.contains("RECEIPT") || raw.contains("INVOICE") -> "PDF_RECEIPT_INVOICE"
            docType in setOf("CONTRACT", "LEASE", "LEGAL_DOCUMENT") -> "PDF_CONTRACT"
            docType == "WARRANTY" -> "PDF_WARRANTY_MANUAL"
            raw.contains("PROJECT") -> "PDF_PROJECT"
            raw.contains("REPORT") || docType in setOf("BANK_STATEMENT", "PAYROLL", "TAX", "MEDICAL", "INSURANCE") -> "PDF_REPORT"
            else -> "PDF_OTHER"
        }
        // Same rule order as PDFs, with WORD_ codes.
        MaterialType.WORD -> when {
            docType in setOf("RECEIPT", "BILL", "INVOICE", "UTILITY_BILL", "CREDIT_CARD_STATEMENT") || raw.contains("RECEIPT") || raw.contains("INVOICE") -> "WORD_RECEIPT"
            docType in setOf("CONTRACT", "LEASE", "LEGAL_DOCUMENT") -> "WORD_CONTRACT"
            docType == "WARRANTY" -> "WORD_WARRANTY_MANUAL"
            raw.contains("PROJECT") -> "WORD_PROJECT"
            raw.contains("REPORT") || docType in setOf("BANK_STATEMENT", "PAYROLL", "TAX", "MEDICAL", "INSURANCE") -> "WORD_REPORT"
            else -> "WORD_OTHER"
        }
        // BUDGET and PROJECT are tested first, so "PROJECT_EXPENSE" becomes EXCEL_PROJECT_BUDGET.
        MaterialType.EXCEL -> when {
            raw.contains("BUDGET") || raw.contains("PROJECT") -> "EXCEL_PROJECT_BUDGET"
            raw.contains("REIMBUR") -> "EXCEL_REIMBURSEMENT"
            raw.contains("TRANSACTION") || docType == "BANK_STATEMENT" -> "EXCEL_TRANSACTION"
            raw.contains("PURCHASE") || raw.contains("INVENTORY") || raw.contains("PURCHASE_DETAIL") -> "EXCEL_PURCHASE"
            raw.contains("EXPENSE") || raw.contains("EXPENSE_LIST") || docType in setOf("RECEIPT", "BILL") -> "EXCEL_EXPENSE"
            else -> "EXCEL_OTHER"
        }
        // PROJECT wins over the other keywords, so "CLIENT_PROJECT" becomes OTHER_PROJECT.
        MaterialType.OTHER -> when {
            raw.contains("PROJECT") -> "OTHER_PROJECT"
            raw.contains("CUSTOMER") || raw.contains("CLIENT") -> "OTHER_CUSTOMER"
            raw.contains("FINANC") || raw.contains("BANK") || raw.contains("ACCOUNT") -> "OTHER_FINANCIAL"
            raw.contains("PERSONAL") -> "OTHER_PERSONAL"
            raw.contains("EVIDENCE") || raw.contains("RECORD") -> "OTHER_EVIDENCE"
            else -> "OTHER_OTHER"
        }
        else -> MaterialTaxonomy.categories(materialType).last().code
    }
}

/**
 * Running tally for one normalized token. It keeps the first display text seen, the number of
 * evidence items that hit the token, and each media id once in first-seen order. rowIds and the
 * keys of rows hold the same ids.
 */
private data class WatermarkEvidenceAccumulator(
    val displayText: String,
    val normalizedText: String,
    var totalEvidenceCount: Int = 0,
    val rowIds: MutableSet<Long> = linkedSetOf(),
    val rows: MutableMap<Long, CategoryFileRow> = linkedMapOf(),
)

/**
 * Groups files by normalized watermark text, then orders the groups by the number of distinct
 * files, then by total evidence, then by display text.
 */
private fun buildWatermarkGroups(
    evidence: List<WatermarkEvidenceEntity>,
    rowsByMedia: Map<Long, CategoryFileRow>,
): List<Pair<String, List<CategoryFileRow>>> {
    /**
     * Insertion-ordered, although the final order comes from the sort below.
     */
    val aggregates = linkedMapOf<String, WatermarkEvidenceAccumulator>()
    evidence.forEach { item ->
        val row = rowsByMedia[item.mediaId] ?: return@forEach
        // Text that WatermarkMarkerBlocklist rejects at either step is skipped.
        val displayText = WatermarkMarkerBlocklist.displayTextOrNull(item.text) ?: return@forEach
        val normalized = WatermarkMarkerBlocklist.normalizedTokenOrNull(displayText) ?: return@forEach
        // Groups by normalized token, so the first display text seen for a token titles the group
        // even when later spellings differ.
        val aggregate = aggregates.getOrPut(normalized) {
            WatermarkEvidenceAccumulator(displayText, normalized)
        }
        // Counts every evidence item, including repeats on the same media.
        aggregate.totalEvidenceCount += 1
        aggregate.rowIds += item.mediaId
        // Keeps the first row per media id, so a file appears once per group however many items
        // point at it.
        aggregate.rows.putIfAbsent(item.mediaId, row)
    }
    /**
     * Token A with 3 files and 4 items, B with 3 files and 7, and C with 5 files and 5 sort as C,
     * B, A. Full ties fall back to ascending display text.
     */
    return aggregates.values
        .sortedWith(
            compareByDescending<WatermarkEvidenceAccumulator> { it.rowIds.size }
                .thenByDescending { it.totalEvidenceCount }
                .thenBy { it.displayText },
        )
        .map { aggregate -> aggregate.displayText to aggregate.rows.values.toList() }
}
