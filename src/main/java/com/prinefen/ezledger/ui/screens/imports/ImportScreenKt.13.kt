package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.ImportMedia
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.util.parseAmountInputMinor

@Composable
fun ImportItemCard(
    row: ImportItemRow,
    suggestedSellers: List<String>,
    onOpenDetail: (Long?) -> Unit,
    onPreview: (ImportMedia) -> Unit,
    onResolveDuplicate: (Long?, Boolean) -> Unit,
    onUpdateInline: (Long?, Long?, String?) -> Unit,
    modifier: Modifier = Modifier
) {
    // These flags and drafts are kept across recompositions and are never cleared on close. A
    // reopened dialog shows the last typed text, not the row's current values.
    var amountEditorDelegate by remember { mutableStateOf(false) }
    var amountEditDelegate by remember { mutableStateOf("") }
    var sellerEditorDelegate by remember { mutableStateOf(false) }
    var sellerEditDelegate by remember { mutableStateOf("") }

    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The title text and the detail button both call onOpenDetail with the same id, which
            // may be null.
            Text(
                text = "查看详情",
                modifier = Modifier.fillMaxWidth().clickable { onOpenDetail(row.media.id) }
            )
            TextButton(onClick = { onPreview(row.media) }) { Text(text = "预览") }
            TextButton(onClick = { onOpenDetail(row.media.id) }) { Text(text = "详情") }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The Boolean tells onResolveDuplicate which choice was made: true for "keep
                // record", false for "delete record".
                OutlinedButton(
                    modifier = Modifier.weight(1f),
                    onClick = { onResolveDuplicate(row.media.id, true) }
                ) {
                    Text("保留记录", maxLines = 1)
                }
                OutlinedButton(
                    modifier = Modifier.weight(1f),
                    onClick = { onResolveDuplicate(row.media.id, false) }
                ) {
                    Text("删除记录", maxLines = 1)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                // These buttons only open the dialogs; no update is sent from here.
                TextButton(onClick = { amountEditorDelegate = true }) { Text(text = "修改金额") }
                TextButton(onClick = { sellerEditorDelegate = true }) { Text(text = "修改") }
            }
        }
    }

    // The dialogs are composed outside the Card, so they show as separate windows over it.
    if (amountEditorDelegate) {
        // When parseAmountInputMinor returns null, 0 is sent as the amount rather than null. The
        // field keeps only digits and '.', so a sign cannot be typed.
        AlertDialog(
            onDismissRequest = { amountEditorDelegate = false },
            text = {
                OutlinedTextField(
                    value = amountEditDelegate,
                    onValueChange = { amountEditDelegate = it.filter { ch -> ch.isDigit() || ch == '.' } },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onUpdateInline(
                            row.media.id,
                            parseAmountInputMinor(amountEditDelegate) ?: 0L,
                            null
                        ) // amount in minor units
                        amountEditorDelegate = false
                    }
                ) { Text(text = "确认", fontWeight = FontWeight.SemiBold) } // Done/Confirm
            },
            dismissButton = {
                TextButton(
                    onClick = { amountEditorDelegate = false }
                ) { Text(text = "取消") } // Cancel
            }
        )
    }

    // The seller dialog passes null as the amount, and the amount dialog passes null as the
    // seller. Each confirm sends only the field it edits.
    if (sellerEditorDelegate) {
        // Suggestions are recomputed on every recomposition. An empty or blank entry shows none,
        // and matching is a case-insensitive substring test.
        val keyword = sellerEditDelegate.trim()
        val filteredSellers =
            if (keyword.isEmpty()) emptyList()
            else suggestedSellers.filter { it.contains(keyword, ignoreCase = true) }
        AlertDialog(
            onDismissRequest = { sellerEditorDelegate = false },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    OutlinedTextField(
                        value = sellerEditDelegate,
                        onValueChange = { sellerEditDelegate = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                    // Tapping a suggestion only fills the field. Nothing is sent until confirm,
                    // which sends the trimmed text, possibly empty.
                    filteredSellers.forEach { option ->
                        TextButton(
                            onClick = { sellerEditDelegate = option },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(
                                text = option,
                                modifier = Modifier.fillMaxWidth(),
                                color = darkBrown
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onUpdateInline(row.media.id, null, sellerEditDelegate.trim())
                        sellerEditorDelegate = false
                    }
                ) { Text(text = "确认", fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = {
                TextButton(
                    onClick = { sellerEditorDelegate = false }
                ) { Text(text = "取消") }
            }
        )
    }
}
