package com.prinefen.ezledger.ui.screens.categories

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialCategoryDefinition
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.CategoryFileRow
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun tabNameValue(tabName: MutableState<String>): String = tabName.value

private fun setTabName(
    tabName: MutableState<String>,
    tochange: String
) {
    tabName.value = tochange
}

private fun rowsValue(rows: State<List<CategoryFileRow>>): List<CategoryFileRow> = rows.value

private fun watermarkEvidenceValue(watermarkEvidence: State<List<WatermarkEvidenceEntity>>): List<WatermarkEvidenceEntity> = watermarkEvidence.value

private fun watermarkGroupsValue(watermarkGroups: MutableState<List<Pair<String, List<CategoryFileRow>>>>): List<Pair<String, List<CategoryFileRow>>> = watermarkGroups.value

private fun setWatermarkGroups(
    watermarkGroups: MutableState<List<Pair<String, List<CategoryFileRow>>>>,
    tochange: List<Pair<String, List<CategoryFileRow>>>
) {
    watermarkGroups.value = tochange
}

private fun previewMediaValue(previewMedia: MutableState<MediaFileEntity?>): MediaFileEntity? = previewMedia.value

private fun setPreviewMedia(
    previewMedia: MutableState<MediaFileEntity?>,
    tochange: MediaFileEntity?
) {
    previewMedia.value = tochange
}

private fun pendingTypeMediaValue(pendingTypeMedia: MutableState<MediaFileEntity?>): MediaFileEntity? = pendingTypeMedia.value

private fun setPendingTypeMedia(
    pendingTypeMedia: MutableState<MediaFileEntity?>,
    tochange: MediaFileEntity?
) {
    pendingTypeMedia.value = tochange
}

private fun selectedTypeValue(selectedType: MutableState<MaterialType>): MaterialType = selectedType.value

private fun setSelectedType(
    selectedType: MutableState<MaterialType>,
    tochange: MaterialType
) {
    selectedType.value = tochange
}

private fun changingTypeValue(changingType: MutableState<Boolean>): Boolean = changingType.value

private fun setChangingType(
    changingType: MutableState<Boolean>,
    tochange: Boolean
) {
    changingType.value = tochange
}

private fun previewAnalysisValue(previewAnalysis: State<DocumentAnalysisEntity?>): DocumentAnalysisEntity? = previewAnalysis.value

// Fills the category list: spacer and tab header, then the watermark groups or an
// empty note, then one section per visible category definition.
private fun LazyListScope.addCategoryItems(
    isWatermarkMode: Boolean,
    visibleDefinitions: List<MaterialCategoryDefinition>,
    selectedTab: ImportTab,
    categoryTabListState: LazyListState,
    tabName: MutableState<String>,
    watermarkGroups: MutableState<List<Pair<String, List<CategoryFileRow>>>>,
    importReceipt: (CategoryFileRow) -> Unit,
    importMaterial: (CategoryFileRow) -> Unit,
    scope: CoroutineScope,
    repository: EzLedgerRepository,
    previewMedia: MutableState<MediaFileEntity?>,
    grouped: Map<String, List<CategoryFileRow>>,
    materialType: MaterialType
) {
    item {
        Spacer(modifier = Modifier.height(12.dp))
    }
    item {
        CategoryHeader(
            categoryTabListState = categoryTabListState,
            showWatermarkEvidence = isWatermarkMode,
            selectedTab = selectedTab,
            onSelectTab = { category ->
                setTabName(tabName, category.tabName)
            }
        )
    }
    if (isWatermarkMode) {
        if (watermarkGroupsValue(watermarkGroups).isEmpty()) {
            item(key = "watermark-empty") { CategoryEmptyState("暂无符合标准的水印证据") }
        } else {
            watermarkGroupsValue(watermarkGroups).forEach { (figure, groupRows) ->
                item(key = "watermark-$figure") {
                    FigureGroup(
                        groupFigure = figure,
                        rows = groupRows,
                        onOrganize = importReceipt,
                        onImportMaterial = importMaterial,
                        onPreview = { scope.launch { setPreviewMedia(previewMedia, repository.mediaFiles(MaterialType.INVOICE).find { m -> m.mediaId == it }) } },
                        onDelete = { scope.launch { repository.requestDeleteMediaById(it) {} } }
                    )
                }
            }
        }
    } else if (visibleDefinitions.isEmpty()) {
        // Putting the tab name in the key gives each tab's empty note its own item identity.
        item(key = "category-empty-${selectedTab.name}") {
            CategoryEmptyState(categoryEmptyMessage(selectedTab))
        }
    }
    // The definition sections are added in every mode, including after the watermark groups.
    visibleDefinitions.forEach { row ->
        val definitionRows = grouped[row.code].orEmpty()
        // The key holds both the material type and the code, so each section is distinct within
        // one list. A repeated code would reuse the key and throw.
        item(key = "section-${materialType.name}-${row.code}") { FigureGroup(
            groupFigure = row.displayName,
            rows = definitionRows,
            onOrganize = importReceipt,
            onImportMaterial = importMaterial,
            onPreview = { scope.launch { setPreviewMedia(previewMedia, repository.mediaFiles(materialType).find { m -> m.mediaId == it }) } },
            onDelete = { scope.launch { repository.requestDeleteMediaById(it) {} } }
        ) }
    }
}
