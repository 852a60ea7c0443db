package com.prinefen.ezledger.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Centred text for buttons and controls. It starts at [maxFontSize] and steps down by 1 sp, to
 * [minFontSize] at the least, while the text does not fit.
 */
@Composable
fun CenteredControlText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 14.sp,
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
        textAlign = TextAlign.Center,
        lineHeight = lineHeight,
        maxLines = if (singleLine) 1 else 2,
        softWrap = !singleLine,
        overflow = TextOverflow.Clip,
        onTextLayout = { layout ->
            if (layout.hasVisualOverflow && size.value > minFontSize.value) {
                size = maxOf(size.value - 1f, minFontSize.value).sp
            }
        },
    )
}
