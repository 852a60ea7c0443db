package com.prinefen.ezledger.ui.screens.categories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.i18n.LocalizedFormatters
import com.prinefen.ezledger.core.model.MaterialCategoryDefinition
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.CategoryFileRow
import com.prinefen.ezledger.ui.theme.darkBrown

/**
 * Header row with the label and summary, then the rows laid out under the measured width. Example:
 * amounts 500 USD, 0 USD and 200 with no currency give count 3 and totals {"USD": 500, "": 200}.
 */
@Composable
private fun CategorySection(
    definition: MaterialCategoryDefinition,
    rows: List<CategoryFileRow>,
    materialType: MaterialType,
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit,
    onPreview: (Long) -> Unit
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
            Text(
                definition.label,
                color = darkBrown,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.weight(1f)
            )
            // The count includes zero-amount rows even though they are left out of the totals.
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
        // Kept per section, so the scroll position survives recomposition.
        val scrollState = rememberLazyListState()
        // Coroutines launched from this scope are cancelled when the section leaves composition.
        val coroutineScope = rememberCoroutineScope()
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(top = 9.dp)) {
            // This scope exposes the measured width and height constraints to the content.
            categorySectionContent(materialType, scrollState, rows, onPreview, onReceipt, onMaterial, coroutineScope, this@BoxWithConstraints)
        }
    }
}
