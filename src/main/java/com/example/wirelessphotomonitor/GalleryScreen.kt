/*
 * Compose grid of the activity's pictures, with a thumbnail-size slider whose value is saved and a
 * selection that can be shared as a ZIP. The list items and the cell builder are remembered per
 * pictures value, so they are rebuilt only when that list changes. shareGallerySelection filters
 * the selection against pictures, zips the matching files on the IO dispatcher and hands the ZIP
 * to a share chooser through the FileProvider.
 */
package com.example.wirelessphotomonitor

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The grid of every photo; a tap opens one, a long press starts a selection that can be shared.
 */
@Composable
fun GalleryScreen(activity: MainActivity) = with(activity) {
    // Keyed on pictures, so a new list rebuilds the items and a plain recomposition keeps them.
    val items = remember(pictures) { pictures.map { ListItem(it) } }
    val cells = remember(pictures) {
        GalleryGridItem(pictures, activity, gallerySelection, gallery, controls, stripVisible, stripActivity, interactionTick, galleryThumbnailDp)
    }
    // Re-runs on every size change, saving the new size.
    LaunchedEffect(galleryThumbnailDp.floatValue) { persistGalleryThumbnailDp(viewerPrefs(activity), galleryThumbnailDp) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(8.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            Button({ gallery.value = false }) { Text(tr("Back", "戻る")) }
            // Thumbnail sizes run from 60 to 300 dp.
            Slider(galleryThumbnailDp.floatValue, { galleryThumbnailDp.floatValue = it }, Modifier.weight(1f), valueRange = 60f..300f)
            // Share and Clear appear only while something is selected; the count comes from the
            // selection's size.
            if (gallerySelection.value.isNotEmpty()) {
                Button({ lifecycleScope.launch { shareGallerySelection(activity) } }) { Text(tr("Share", "共有") + " (${gallerySelection.value.size})") }
                Button({ lifecycleScope.launch { clearGallerySelection(gallerySelection) } }) { Text(tr("Clear", "解除")) }
            }
        }
        // Adaptive fits as many columns as the minimum width allows: a 360 dp wide screen at 100
        // dp gives 3 columns.
        LazyVerticalGrid(GridCells.Adaptive(galleryThumbnailDp.floatValue.dp)) {
            items(
                items.size,
                key = ItemsIndexedKeyLambda({ _, item -> item!!.file.absolutePath }, items),
                span = ItemsIndexedSpanLambda({ _, _ -> GridItemSpan(1) }, items),
                contentType = ItemsIndexedContentTypeLambda(items)
            ) { index -> cells.gridItem(this, index) }
        }
    }
}

/**
 * Writes the selected photos into a ZIP named by PhotoStorage.zipName() in the cache's shared
 * folder and sends it through the FileProvider.
 */
suspend fun shareGallerySelection(activity: MainActivity) {
    // Entry names inside the ZIP are relative to this folder.
    val root = activity.store.receivedDirectory()
    // The selection holds absolute paths; only those still among pictures are zipped, in the order
    // of pictures.
    val selected = activity.pictures.filter { it.absolutePath in activity.gallerySelection.value }
    val zip = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher, so copying the photos does not block the main thread.
        File(File(activity.cacheDir, "shared").apply { mkdirs() }, activity.store.zipName()).also { zip ->
            ZipOutputStream(zip.outputStream()).use { out ->
                selected.forEach { photo ->
                    out.putNextEntry(ZipEntry(photo.relativeTo(root).invariantSeparatorsPath))
                    photo.inputStream().use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
        }
    }
    // The read grant lets the receiving app open the content URI that FileProvider gives for the
    // ZIP.
    val send = Intent(Intent.ACTION_SEND).setType("application/zip")
        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", zip))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    activity.startActivity(Intent.createChooser(send, activity.tr("Share photos", "写真を共有")))
}
