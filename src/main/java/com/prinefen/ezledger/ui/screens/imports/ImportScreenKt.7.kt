package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.data.local.ImportItemRow

// Card shown in the import queue for a row with one receipt and one item.
// Clicking the card opens the receipt; nothing is drawn when the row has no receipt.
@Composable
private fun OneReceiptOneItemQueueCard(
    row: ImportItemRow,
    onReceipt: (Long) -> Unit,
    onSelectAssociation: (Long) -> Unit
) {
    // The early return gives a non-null Long, so the click handler and the content helper can both
    // take receiptId without further null checks.
    val receiptId = row.receiptId ?: return
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(222.dp)
            .clickable { onReceipt(receiptId) },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFD7C3B0))
    ) {
        // The content is handed the card's own scope as this, so it lays out inside the card's
        // fixed 222 dp height.
        oneReceiptOneItemQueueCardLambda2(row, onSelectAssociation, receiptId, onReceipt, this)
    }
}
