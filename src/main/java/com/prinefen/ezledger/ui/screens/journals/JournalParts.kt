package com.prinefen.ezledger.ui.screens.journals

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.ui.theme.darkBrown

// The two journals; dbValue is the journal_entry.journalType they show and the route's type.
enum class JournalKind(val dbValue: String) {
    FAMILY("FAMILY"),
    BUSINESS("BUSINESS"),
}

// One column of the month table: its i18n header key and its fixed width.
data class JournalColumn(val key: String, val width: Dp)

@Composable
fun ModulePageTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp, top = 14.dp),
        fontSize = 20.sp,
        fontWeight = FontWeight.Black,
        color = darkBrown
    )
}
