/*
 * Lets the user pick which media files are linked to one receipt, shown either as a full screen or
 * inside a dialog, with both entry points rendering the same private content composable. The
 * content collects three repository flows: the receipt's confirmed media, its scored suggestions,
 * and a paged list of every selectable media file with a total count. One Set of picked media ids
 * is shared by the suggestion strips and the paged grid, so a file shown in both places has its
 * box checked in both. Save copies that set and passes it, with the receipt id, to
 * saveAssociations in a coroutine. Tapping a thumbnail opens MediaPreviewDialog instead of
 * toggling it.
 */
package com.prinefen.ezledger.ui.screens.receipts

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.observeAssociatedMedia
import com.prinefen.ezledger.data.repository.observeAssociationMediaRows
import com.prinefen.ezledger.data.repository.selectableObjectCount
import com.prinefen.ezledger.data.repository.selectableObjectPage
import com.prinefen.ezledger.ui.components.FileThumbnail
import com.prinefen.ezledger.ui.components.MediaPreviewDialog
import com.prinefen.ezledger.ui.theme.Brown
import com.prinefen.ezledger.ui.theme.Cream
import com.prinefen.ezledger.ui.theme.DarkBrown
import kotlinx.coroutines.launch

/**
 * Full-screen entry point that passes onDone as both the close and the saved callback, so closing
 * and saving both leave the screen the same way.
 */
@Composable
fun SelectObjectScreen(
    repository: EzLedgerRepository,
    receiptId: Long,
    onDone: () -> Unit,
) {
    SelectObjectPickerContent(
        repository = repository,
        receiptId = receiptId,
        modifier = Modifier.fillMaxSize(),
        onClose = onDone,
        onSaved = onDone,
    )
}

/**
 * Dialog entry point; onSaved defaults to onDismiss, so a caller that gives only onDismiss gets
 * the same callback after a save and after a close.
 */
@Composable
fun SelectObjectPickerDialog(
    repository: EzLedgerRepository,
    receiptId: Long,
    onDismiss: () -> Unit,
    onSaved: () -> Unit = onDismiss,
) {
    // usePlatformDefaultWidth = false drops the platform's dialog width limit, so the Surface
    // below can take 96% of the width and 90% of the height.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.90f),
            shape = RoundedCornerShape(24.dp),
            color = Color.White,
            shadowElevation = 12.dp,
        ) {
            SelectObjectPickerContent(
                repository = repository,
                receiptId = receiptId,
                modifier = Modifier.fillMaxSize(),
                onClose = onDismiss,
                onSaved = onSaved,
            )
        }
    }
}

/**
 * Holds all picker state: suggestions grouped by score, current page, selected ids, preview target
 * and the saving flag. Most of this state is remembered with receiptId as key, so it resets when a
 * different receipt is shown.
 */
@Composable
private fun SelectObjectPickerContent(
    repository: EzLedgerRepository,
    receiptId: Long,
    modifier: Modifier,
    onClose: () -> Unit,
    onSaved: () -> Unit,
) {
    // Read here because a CompositionLocal can only be read during composition, not inside the
    // coroutine launched on save.
    val context = LocalContext.current
    // This scope is cancelled when the content leaves composition, so a save still running when
    // the dialog is dismissed is cancelled with it.
    val scope = rememberCoroutineScope()
    // The confirmed list is null and the suggestions empty until the repository first emits, so
    // nothing is preselected or suggested before that.
    val existing by repository.observeAssociatedMedia(receiptId, AssociationStatus.CONFIRMED).collectAsState(initial = null)
    val suggestedRows by repository.observeAssociationMediaRows(receiptId, AssociationStatus.SUGGESTED).collectAsState(initial = emptyList())
    // Suggestions are grouped by score: >= 80 high, 55..79 possible, 30..54 weak; lower scores are not shown.
    val highSuggestedRows = suggestedRows.filter { it.associationScore >= 80 }
    // Ranges are inclusive and do not overlap, so each row lands in at most one strip: 80 goes to
    // high, 79 to possible, 54 to weak, and 29 to none.
    val possibleRows = suggestedRows.filter { it.associationScore in 55..79 }
    val weakRows = suggestedRows.filter { it.associationScore in 30..54 }
    // Starts at 0, so before the first count arrives totalPages works out to 1 and both page
    // buttons are disabled.
    val selectableCount by repository.selectableObjectCount().collectAsState(initial = 0)
    // Pages are 1-based and reset to 1 when the receipt changes.
    var page by remember(receiptId) { mutableStateOf(1) }
    val pageSize = 80
    // Ceiling division with at least one page: 161 items give (161 + 79) / 80 = 3 pages, 160 give
    // 2, and 0 gives 0, which is raised to 1.
    val totalPages = ((selectableCount + pageSize - 1) / pageSize).coerceAtLeast(1)
    // Keep the current page in range when the selectable count shrinks.
    if (page > totalPages) page = totalPages
    // Remembering the flow per page means a new query is made only when the page or receipt
    // changes. A new flow object on each recomposition would restart collection and reset the grid
    // to its initial empty list.
    val pageFlow = remember(receiptId, page) { repository.selectableObjectPage(page, pageSize) }
    // Each page change briefly shows an empty grid until the new page emits.
    val pageItems by pageFlow.collectAsState(initial = emptyList())
    // Not keyed by page, so ids picked on other pages stay selected and are saved even while they
    // are off screen.
    var selected by remember(receiptId) { mutableStateOf<Set<Long>>(emptySet()) }
    // Once set, later emissions of the confirmed list no longer overwrite the selection, so the
    // user's toggles survive repository updates.
    var selectionInitialized by remember(receiptId) { mutableStateOf(false) }
    // Preselect the already confirmed media once, when they are first read.
    LaunchedEffect(existing, selectionInitialized) {
        // Copied to a local because a delegated property cannot be smart-cast to non-null.
        val confirmed = existing
        if (!selectionInitialized && confirmed != null) {
            // Replaces the whole set, so any toggle made before the confirmed list first arrived
            // is discarded.
            selected = confirmed.map { it.id }.toSet()
            selectionInitialized = true
        }
    }
    // Remembered without a key, unlike the other state, so an open preview is not cleared by a
    // change of receipt.
    var previewMedia by remember { mutableStateOf<MediaFileEntity?>(null) }
    // Disables Save from the tap until saveAssociations resets it through the setter passed below.
    var saving by remember(receiptId) { mutableStateOf(false) }

    // Stacked top to bottom: header with suggestion strips, the paged grid taking the remaining
    // height, the pager row, and the save bar.
    Column(modifier = modifier) {
        Column(modifier = Modifier.padding(start = 14.dp, end = 10.dp, top = 14.dp, bottom = 6.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(I18n.t("association.select_title"), color = DarkBrown, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Text(I18n.t("association.select_subtitle"), color = Color.Gray, fontSize = 11.sp)
                }
                // Calls onClose without saving, so the current selection is dropped.
                IconButton(onClick = onClose, modifier = Modifier.background(Cream, CircleShape)) {
                    Icon(Icons.Default.Close, contentDescription = null, tint = DarkBrown)
                }
            }
            // The three strips differ only in their rows and title, so a change to the tile layout
            // must be repeated in all three.
            if (highSuggestedRows.isNotEmpty()) {
                Text(I18n.t("association.high_suggested"), color = DarkBrown, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                LazyRow(contentPadding = PaddingValues(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keyed by media id, so the list must not contain the same media twice.
                    items(highSuggestedRows, key = { it.media.id }) { row ->
                        Column(modifier = Modifier.width(116.dp)) {
                            // The preview fills the top 78 dp of the 104 dp tile, and the reason
                            // text sits in the strip left at the bottom.
                            Box(modifier = Modifier.height(104.dp).width(116.dp).clip(RoundedCornerShape(12.dp)).background(Cream)) {
                                // Tapping the image opens the preview rather than toggling the
                                // selection; only the checkbox toggles.
                                AssociationPreview(
                                    media = row.media,
                                    modifier = Modifier.fillMaxWidth().height(78.dp).clip(RoundedCornerShape(10.dp)).clickable { previewMedia = row.media },
                                )
                                // Placed after the preview, so it is drawn on top and gets taps in
                                // its 40 dp area before the image does.
                                AssociationCheckBox(
                                    checked = row.media.id in selected,
                                    onToggle = { selected = if (row.media.id in selected) selected - row.media.id else selected + row.media.id },
                                    modifier = Modifier.align(Alignment.TopStart),
                                )
                                // Score badge in the top-right corner, on a dark translucent
                                // background so it stays readable over any thumbnail.
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(start = 4.dp, top = 2.dp, end = 2.dp)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(Color.Black.copy(alpha = 0.72f))
                                        .padding(horizontal = 5.dp, vertical = 1.dp),
                                ) {
                                    Text(row.associationScore.toString(), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black)
                                }
                                // Limited to two lines with an ellipsis so a long reason cannot
                                // spill beyond the tile.
                                Text(row.associationReason, color = Color.Gray, fontSize = 9.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 4.dp, vertical = 2.dp))
                            }
                        }
                    }
                }
            }
            // Same tile as the high-suggestion strip, for scores 55 to 79.
            if (possibleRows.isNotEmpty()) {
                Text(I18n.t("association.possible"), color = DarkBrown, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                LazyRow(contentPadding = PaddingValues(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(possibleRows, key = { it.media.id }) { row ->
                        Column(modifier = Modifier.width(116.dp)) {
                            Box(modifier = Modifier.height(104.dp).width(116.dp).clip(RoundedCornerShape(12.dp)).background(Cream)) {
                                AssociationPreview(
                                    media = row.media,
                                    modifier = Modifier.fillMaxWidth().height(78.dp).clip(RoundedCornerShape(10.dp)).clickable { previewMedia = row.media },
                                )
                                AssociationCheckBox(
                                    checked = row.media.id in selected,
                                    onToggle = { selected = if (row.media.id in selected) selected - row.media.id else selected + row.media.id },
                                    modifier = Modifier.align(Alignment.TopStart),
                                )
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(start = 4.dp, top = 2.dp, end = 2.dp)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(Color.Black.copy(alpha = 0.72f))
                                        .padding(horizontal = 5.dp, vertical = 1.dp),
                                ) {
                                    Text(row.associationScore.toString(), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black)
                                }
                                Text(row.associationReason, color = Color.Gray, fontSize = 9.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 4.dp, vertical = 2.dp))
                            }
                        }
                    }
                }
            }
            // Same tile again, for scores 30 to 54.
            if (weakRows.isNotEmpty()) {
                Text(I18n.t("association.more_possible"), color = DarkBrown, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                LazyRow(contentPadding = PaddingValues(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(weakRows, key = { it.media.id }) { row ->
                        Column(modifier = Modifier.width(116.dp)) {
                            Box(modifier = Modifier.height(104.dp).width(116.dp).clip(RoundedCornerShape(12.dp)).background(Cream)) {
                                AssociationPreview(
                                    media = row.media,
                                    modifier = Modifier.fillMaxWidth().height(78.dp).clip(RoundedCornerShape(10.dp)).clickable { previewMedia = row.media },
                                )
                                AssociationCheckBox(
                                    checked = row.media.id in selected,
                                    onToggle = { selected = if (row.media.id in selected) selected - row.media.id else selected + row.media.id },
                                    modifier = Modifier.align(Alignment.TopStart),
                                )
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(start = 4.dp, top = 2.dp, end = 2.dp)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(Color.Black.copy(alpha = 0.72f))
                                        .padding(horizontal = 5.dp, vertical = 1.dp),
                                ) {
                                    Text(row.associationScore.toString(), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black)
                                }
                                Text(row.associationReason, color = Color.Gray, fontSize = 9.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 4.dp, vertical = 2.dp))
                            }
                        }
                    }
                }
            }
        }
        // Four fixed columns; weight(1f) gives the grid whatever height the header, pager and save
        // bar leave.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Shows only the current page of up to 80 items; the square cells come from
            // aspectRatio(1f).
            items(pageItems, key = { it.id }) { item ->
                Box(
                    modifier = Modifier
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Cream)
                        .clickable { previewMedia = item },
                ) {
                    FileThumbnail(
                        item.uri,
                        item.displayName,
                        item.kind,
                        Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)),
                    )
                    // Toggles the same shared set as the suggestion strips, so checking a file
                    // here also checks it in any strip that shows it.
                    AssociationCheckBox(
                        checked = item.id in selected,
                        onToggle = { selected = if (item.id in selected) selected - item.id else selected + item.id },
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(2.dp),
                    )
                }
            }
        }
        // The page label sits between the previous and next buttons.
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // Both the enabled flag and the guard in onClick keep the page from going below 1.
            Button(onClick = { if (page > 1) page -= 1 }, enabled = page > 1, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp), colors = ButtonDefaults.buttonColors(containerColor = Cream, contentColor = DarkBrown)) {
                Icon(Icons.Default.KeyboardArrowLeft, contentDescription = null)
            }
            // The localized page label is followed by the total pages and item count. For example,
            // page 2 with 161 items shows the label, then " / 3 · 161".
            Text(I18n.t("pagination.page_number", "page" to page) + " / $totalPages · $selectableCount", color = Color.Gray, fontSize = 10.sp)
            // Stops at totalPages; the check at the top of the content pulls page back if the
            // count later shrinks.
            Button(onClick = { if (page < totalPages) page += 1 }, enabled = page < totalPages, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp), colors = ButtonDefaults.buttonColors(containerColor = Cream, contentColor = DarkBrown)) {
                Icon(Icons.Default.KeyboardArrowRight, contentDescription = null)
            }
        }
        Surface(color = Color.White, shadowElevation = 6.dp) {
            Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Counts every selected id, including ones on other pages and ones shown only in
                // suggestions.
                Text(I18n.t("common.selected_count", "count" to selected.size), modifier = Modifier.weight(1f), color = DarkBrown, fontWeight = FontWeight.Bold)
                // The saving check blocks a second tap that arrives before the button is redrawn
                // as disabled. pickedIds is copied before launching, so toggles made while the
                // save runs are not part of it.
                Button(
                    enabled = !saving,
                    onClick = {
                        if (saving) return@Button
                        saving = true
                        val pickedIds = selected.toSet()
                        scope.launch {
                            // saving stays true, and the button stays disabled, until
                            // saveAssociations calls the setter passed as the last argument.
                            // Whether and when onSaved runs is up to that call.
                            saveAssociations(repository, receiptId, pickedIds, context, onSaved) { saving = it }
                        }
                    },
                    shape = RoundedCornerShape(22.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Brown),
                ) {
                    Text(I18n.t("common.save"), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
    // Shown over the picker while previewMedia is set; its dismiss callback clears previewMedia,
    // which closes it.
    previewMedia?.let { MediaPreviewDialog(it, { previewMedia = null }) }
}

/**
 * Shared checkbox with a 40 dp touch target around a 20 dp visible box, so small tiles are still
 * easy to tap.
 */
@Composable
internal fun AssociationCheckBox(
    checked: Boolean,
    modifier: Modifier = Modifier,
    onToggle: () -> Unit,
) {
    // The whole 40 dp box is clickable, not just the visible square.
    Box(
        modifier = modifier
            .size(40.dp)
            .clickable(onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        // When checked, the box is filled brown with a brown border and a slight shadow. When
        // unchecked, it is almost opaque white with a lighter brown border and no shadow.
        Surface(
            modifier = Modifier.size(20.dp),
            shape = RoundedCornerShape(4.dp),
            color = if (checked) Brown else Color.White.copy(alpha = 0.94f),
            shadowElevation = if (checked) 1.dp else 0.dp,
            border = BorderStroke(
                width = 1.2.dp,
                color = if (checked) Brown else Color(0xFF9A7452),
            ),
        ) {
            // The check icon, and with it the only content description, appears only when checked,
            // so an unchecked box has no spoken label.
            if (checked) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = I18n.t("common.selected"),
                        tint = Color.White,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }
        }
    }
}

/**
 * Thin wrapper that passes a media entity's uri, name and kind to FileThumbnail, so the suggestion
 * tiles can pass the entity whole.
 */
@Composable
internal fun AssociationPreview(media: MediaFileEntity, modifier: Modifier) {
    FileThumbnail(media.uri, media.displayName, media.kind, modifier)
}
