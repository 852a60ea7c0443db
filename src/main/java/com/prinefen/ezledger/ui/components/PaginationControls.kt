package com.prinefen.ezledger.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.ui.theme.darkBrown

/** Previous and next around "page / total"; pages are 1-based and stay within 1..totalPages. */
@Composable
fun PaginationControls(page: Int, totalPages: Int, onPageSelected: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = { onPageSelected(page - 1) }, enabled = page > 1) { Text("‹", fontSize = 18.sp, fontWeight = FontWeight.Black) }
        Text(
            "${I18n.t("pagination.page_number", "page" to page)} / $totalPages",
            modifier = Modifier.padding(horizontal = 4.dp),
            color = darkBrown,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        TextButton(onClick = { onPageSelected(page + 1) }, enabled = page < totalPages) { Text("›", fontSize = 18.sp, fontWeight = FontWeight.Black) }
    }
}
