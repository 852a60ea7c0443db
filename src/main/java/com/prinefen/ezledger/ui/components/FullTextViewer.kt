/*
 * Shows a small arrow beside long text and opens a modal dialog with that text in full.
 * FullTextViewerButton owns the open flag and passes its reset to FullTextViewerDialog as
 * onDismiss. Closing by the button, back press or outside tap therefore all clear the same state.
 * The dialog shows the label as a title, the value in a selectable scrolling area, and buttons to
 * copy it or close.
 */
package com.prinefen.ezledger.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.darkBrown

@Composable
fun FullTextViewerButton(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    minLength: Int = 14,
) {
    // Blank or short values render nothing, not even the arrow: with the default minLength of 14,
    // a 13-character value returns here while a 14-character value gets the arrow.
    if (value.isBlank() || value.length < minLength) return
    // Keyed on label and value, so when this slot receives different text it starts with the
    // dialog closed instead of keeping an earlier open state.
    var open by remember(label, value) { mutableStateOf(false) }

    Text(
        text = "↗",
        modifier = modifier
            .padding(start = 5.dp)
            .clickable { open = true },
        color = brown,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )

    // The dialog is in composition only while open is true, and onDismiss setting it false removes
    // the dialog.
    if (open) {
        FullTextViewerDialog(
            label = label,
            value = value,
            onDismiss = { open = false },
        )
    }
}

@Composable
fun FullTextViewerDialog(
    label: String,
    value: String,
    onDismiss: () -> Unit,
) {
    // Read here in composable scope because the copy button's onClick lambda is not composable and
    // cannot read the local itself.
    val clipboard = LocalClipboardManager.current
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFDCC9B7)),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = label,
                    color = darkBrown,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Lets the user select and copy any part of the value, while the copy button below
                // always takes the whole value.
                SelectionContainer {
                    // Capping the height before adding vertical scroll bounds the viewport, so
                    // long text scrolls inside the dialog instead of pushing the buttons
                    // off-screen.
                    Text(
                        text = value,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 440.dp)
                            .verticalScroll(rememberScrollState()),
                        color = darkBrown,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons take weight 1f, splitting the row evenly after the 10dp gap.
                    OutlinedButton(
                        onClick = { clipboard.setText(AnnotatedString(value)) },
                        modifier = Modifier.weight(1f),
                    ) { Text("复制") }
                    // Reuses the dialog's onDismiss, so it closes exactly as a back press or
                    // outside tap does.
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                    ) { Text("关闭") }
                }
            }
        }
    }
}
