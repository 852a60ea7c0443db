package com.prinefen.ezledger.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown

/** A titled card of label/value lines, as the material detail and statistics screens show them. */
@Composable
internal fun DetailCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = cream,
        border = BorderStroke(1.dp, Color(0xFFE9DED3)),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = darkBrown, fontSize = 14.sp, fontWeight = FontWeight.Black)
            content()
        }
    }
}

@Composable
internal fun DetailLine(label: String, value: String) {
    Row {
        Text(label, modifier = Modifier.weight(1f), color = Color.Gray, fontSize = 12.sp)
        Text(value, color = darkBrown, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
