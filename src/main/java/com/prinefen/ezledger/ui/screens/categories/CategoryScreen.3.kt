package com.prinefen.ezledger.ui.screens.categories

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialCategoryDefinition
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.theme.Cream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wraps CategorySection for a lazy list item, wiring preview taps to load the media into
 * previewMedia.
 */
@Composable
private fun LazyItemScope.materialCategoryItem(
    definition: MaterialCategoryDefinition,
    materials: List<CategoryMaterialRow>,
    materialType: MaterialType,
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit,
    scope: CoroutineScope,
    repository: EzLedgerRepository,
    previewMedia: MutableState<MediaFileEntity?>,
) {
    CategorySection(
        definition = definition,
        materials = materials,
        materialType = materialType,
        onReceipt = onReceipt,
        onMaterial = onMaterial,
        onPreview = rememberMaterialPreviewAction(
            scope = scope,
            repository = repository,
            previewMedia = previewMedia,
        ),
    )
}

/**
 * Same wiring as materialCategoryItem, but for a titled watermark section with no material type.
 */
@Composable
private fun LazyItemScope.watermarkCategoryItem(
    title: String,
    materials: List<CategoryMaterialRow>,
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit,
    scope: CoroutineScope,
    repository: EzLedgerRepository,
    previewMedia: MutableState<MediaFileEntity?>,
) {
    WatermarkCategorySection(
        title = title,
        materials = materials,
        onReceipt = onReceipt,
        onMaterial = onMaterial,
        onPreview = rememberWatermarkPreviewAction(
            scope = scope,
            repository = repository,
            previewMedia = previewMedia,
        ),
    )
}

@Composable
private fun rememberMaterialPreviewAction(
    scope: CoroutineScope,
    repository: EzLedgerRepository,
    previewMedia: MutableState<MediaFileEntity?>,
) = remember(scope, repository) {
    { mediaId: Long ->
        scope.launch {
            // The lookup runs in the coroutine; the preview state changes only once it returns.
            previewMedia.value = repository.getMediaFile(mediaId)
        }
        // Makes the lambda return Unit instead of the Job from launch, so it fits the (Long) ->
        // Unit preview callback.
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
    changingType.value = true
    scope.launch {
        // The preview switches to the media returned by the type change, so it shows the updated
        // record.
        previewMedia.value = repository.changeMaterialType(context, media, selectedType.value)
        // The picker's pending media is cleared only after the change has completed.
        pendingTypeMedia.value = null
        // Reset last, so the busy flag set before launch covers the whole change.
        changingType.value = false
    }
}

@Composable
private fun rememberWatermarkPreviewAction(
    scope: CoroutineScope,
    repository: EzLedgerRepository,
    previewMedia: MutableState<MediaFileEntity?>,
) = remember(scope, repository) {
    { mediaId: Long ->
        scope.launch {
            // Same lookup as the material preview; the watermark section gets its own remembered
            // callback.
            previewMedia.value = repository.getMediaFile(mediaId)
        }
        Unit
    }
}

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
 * Only ORDER and QUOTE have their own empty text; every other tab shares the default.
 */
private fun categoryEmptyMessage(tab: ImportTab): String = when (tab) {
    ImportTab.ORDER -> I18n.t("category.empty_order")
    ImportTab.QUOTE -> I18n.t("category.empty_quote")
    else -> I18n.t("category.empty_default")
}

/**
 * Any tab not listed here, including ones added later, gets the "other" label.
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
