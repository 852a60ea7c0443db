package com.prinefen.ezledger.ui.screens.categories

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.darkBrown

private const val CategoryHeaderHorizontalInset = 15

// Header column of the category screen: the title and subtitle, and a horizontal row of
// selectable category tabs followed by a watermark tab.
@Composable
private fun LazyItemScope.CategoryTabHeader(
    categoryTabListState: LazyListState,
    watermarkMode: Boolean,
    selectedTab: ImportTab,
    tabName: MutableState<String>,
) {
    // The horizontal inset wraps the LazyRow too, so the first and last chips sit 15dp from the
    // edges.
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
        LazyRow(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
            state = categoryTabListState,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One slot past the category tabs holds the watermark chip, so index CategoryTabs.size
            // is the watermark. Its key "WATERMARK" must differ from every tab name, since LazyRow
            // keys must be unique.
            items(
                count = CategoryTabs.size + 1,
                key = { index ->
                    if (index == CategoryTabs.size) "WATERMARK" else CategoryTabs[index].name
                },
            ) { index ->
                if (index < CategoryTabs.size) {
                    val tab = CategoryTabs[index]
                    // In watermark mode no category chip is highlighted, even the selected tab.
                    // Only the watermark chip is.
                    val selected = !watermarkMode && tab == selectedTab
                    // Keyed on the state and the tab, so each chip keeps the same click lambda
                    // across recompositions. Clicking writes the tab's name into the shared
                    // tabName state.
                    val onClick = remember(tabName, tab.ordinal) { { tabName.value = tab.name } }
                    Surface(
                        modifier = Modifier.clickable(onClick = onClick),
                        shape = RoundedCornerShape(24.dp),
                        color = if (selected) brown else Color.White,
                        border = BorderStroke(1.dp, if (selected) brown else Color(0xFFE9DED3)),
                    ) {
                        // A single line keeps every chip the same height in the row.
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
                    // Writes the "WATERMARK" marker into the same state that category chips fill
                    // with tab names, so readers of tabName tell the two apart by this string.
                    val onClick = remember(tabName) { { tabName.value = "WATERMARK" } }
                    Surface(
                        modifier = Modifier.clickable(onClick = onClick),
                        shape = RoundedCornerShape(24.dp),
                        color = if (watermarkMode) brown else Color.White,
                        border =
                            androidx.compose.foundation.BorderStroke(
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
