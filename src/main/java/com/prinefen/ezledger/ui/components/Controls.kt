package com.prinefen.ezledger.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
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

/**
 * Centred control text that starts at maxFontSize and shrinks a step at a time, down to
 * minFontSize, until it fits its line.
 */
@Composable
fun CenteredControlText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = TextUnit.Unspecified,
    maxFontSize: TextUnit = fontSize,
    minFontSize: TextUnit = maxFontSize,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    singleLine: Boolean = true,
    color: Color = Color.Unspecified,
) {
    var size by remember(text, maxFontSize) { mutableStateOf(maxFontSize) }
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size,
        fontWeight = fontWeight,
        lineHeight = lineHeight,
        textAlign = TextAlign.Center,
        maxLines = if (singleLine) 1 else 2,
        softWrap = !singleLine,
        overflow = TextOverflow.Clip,
        onTextLayout = { layout ->
            if (layout.hasVisualOverflow && size.isSp && minFontSize.isSp && size.value > minFontSize.value) {
                size = (size.value - 1f).coerceAtLeast(minFontSize.value).sp
            }
        },
    )
}
