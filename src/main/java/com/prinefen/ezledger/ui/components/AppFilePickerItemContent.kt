/*
 * Renders one file picker item: a 100 dp cream preview area showing the scanned media, a brown
 * circle over its centre when selected, and the file's display name below it. Both the media and
 * the selection flag are fixed at construction, and Content reads them on each composition.
 */
package com.prinefen.ezledger.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.domain.model.ScannedMedia
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown

internal class AppFilePickerItemContent(
    private val file: ScannedMedia,
    private val checked: Boolean
) {
    /**
     * Being a ColumnScope extension declared inside the class, Content can be called only with an
     * instance in scope and from inside a Column-style scope.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(100.dp)
                    .background(cream),
                contentAlignment = Alignment.Center
            ) {
                PickerPreview(file)
                // Selection badge drawn over the preview
                if (checked) {
                    // Declared after PickerPreview in the Box, so it draws on top; the empty
                    // content block leaves a solid 34 dp disc.
                    Surface(
                        Modifier
                            .align(Alignment.Center)
                            .size(34.dp),
                        color = brown,
                        shape = CircleShape
                    ) {}
                }
            }
            // Two lines at 11 sp give about 22 sp of text; longer names are cut with an ellipsis.
            Text(
                file.displayName,
                Modifier.padding(6.dp),
                color = darkBrown,
                fontSize = 9.sp,
                lineHeight = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}
