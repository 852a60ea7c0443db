/*
 * Shows a modal dialog for choosing a MaterialType other than the current one and confirming the
 * choice. The caller holds the selection state: each pick is reported through onSelected, and the
 * dialog draws itself from the selected value passed back in. While busy is true, dismissing,
 * cancelling, picking and confirming are all blocked, and the current type can never be picked.
 */
package com.prinefen.ezledger.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.ui.theme.DarkBrown

/**
 * A selected value equal to current means no new type has been chosen yet, and in that state the
 * OK button stays disabled.
 */
@Composable
fun MaterialTypeChangeDialog(
    current: MaterialType,
    selected: MaterialType,
    busy: Boolean = false,
    onSelected: (MaterialType) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Back presses and taps outside are ignored while busy. Turning off the platform default width
    // lets the Surface below set its own width, 86% of the available width.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.86f),
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFFF8F2FA),
            shadowElevation = 12.dp
        ) {
            Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
                Text(I18n.t("import.change_file_type"), color = DarkBrown, fontWeight = FontWeight.Black)
                Text(
                    I18n.t("import.select_file_type_question"),
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                    color = DarkBrown
                )
                // The type list is capped at 390dp tall and scrolls past that, so a long list of
                // entries cannot push the Cancel and OK buttons off screen.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 390.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(0.dp)
                ) {
                    MaterialType.entries.forEach { type ->
                        val enabled = type != current && !busy
                        // The row and its radio button both call onSelected, so tapping either the
                        // label or the circle has the same effect.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = enabled) { onSelected(type) }
                                .padding(vertical = 0.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                // Until another type is picked, the current type shows as checked
                                selected = if (selected == current) type == current else type == selected,
                                modifier = Modifier.size(38.dp),
                                onClick = if (enabled) ({ onSelected(type) }) else null,
                                enabled = enabled
                            )
                            Text(
                                text = type.label,
                                modifier = Modifier.padding(start = 4.dp),
                                color = if (enabled) DarkBrown else Color.Gray
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel uses the same busy guard as the outside-tap dismissal.
                    TextButton(onClick = onDismiss, enabled = !busy) { Text(I18n.t("common.cancel")) }
                    // onConfirm takes no argument, so the caller must act on the selected value it
                    // already holds.
                    TextButton(onClick = onConfirm, enabled = !busy && selected != current) {
                        Text(I18n.t("common.ok"), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
