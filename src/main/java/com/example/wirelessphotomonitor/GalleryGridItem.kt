/*
 * Renders one cell of a lazy gallery grid: a thumbnail of the file at the given index, a check
 * mark over it when its absolute path is in the shared selection set, and its name on one
 * shortened line. The class holds the file list and shared Compose state objects. Each call of
 * gridItem passes those states into the tap and long-press handlers it builds, so the handlers and
 * the cell read and write the same selection and visibility state. Thumbnail height follows the
 * shared galleryThumbnailDp value.
 */
package com.example.wirelessphotomonitor

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File

internal class GalleryGridItem(
    private val items: List<File>,
    private val activity: MainActivity,
    private val gallerySelection: MutableState<Set<String>>,
    private val gallery: MutableState<Boolean>,
    private val controls: MutableState<Boolean>,
    private val stripVisible: MutableState<Boolean>,
    private val stripActivity: MutableIntState,
    private val interactionTick: MutableIntState,
    private val galleryThumbnailDp: MutableFloatState
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun gridItem(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val file = items[index]
        // Long press toggles the selection, a tap opens the photo
        val selectFile = remember(file) {
            // Remembered per file, so a cell that gets a different file builds a new handler
            // rather than keeping one for the old file.
            AddToGallerySelection(file, gallerySelection)
        }
        // Also keyed on index because the tap handler is given the position, so a file moving to
        // another index gets a fresh handler.
        val openFile = remember(file, activity, index) {
            PhotoTapAction(
                file,
                activity,
                index,
                gallerySelection,
                gallery,
                controls,
                stripVisible,
                stripActivity,
                interactionTick
            )
        }

        Column(
            modifier = Modifier
                .padding(3.dp)
                .combinedClickable(
                    onClick = openFile,
                    onLongClick = selectFile
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                activity.PhotoImage(
                    file = file,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((galleryThumbnailDp.floatValue * 0.88f).coerceIn(62f, 212f).dp),
                    preserveOriginalBitmap = true,
                    gesturesEnabled = false
                )
                // Reading .value makes the cell recompose when the selection set changes. Matching
                // by absolute path means any File with the same path counts as selected.
                if (gallerySelection.value.contains(file.absolutePath)) {
                    Text(
                        "✓",
                        color = Color.White,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .background(Color(0xFF3174BB))
                            .padding(5.dp)
                    )
                }
            }
            Text(
                file.name,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
                color = Color.LightGray
            )
        }
    }
}
