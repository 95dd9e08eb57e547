/*
 * Decides which screen fills the window and drives the photo pager. The order of the when sets the
 * priority: details sheet, gallery, folder browser, then the screen named by screen, else the
 * pager with its overlay, strip and controls; Back closes them in the same order. LaunchedEffects
 * keep the pager and selected in step, prefetch the photos next to the settled page and restart
 * the strip's hide timer whenever a key they watch changes. ThumbnailStrip, PhotoInfoOverlay and
 * DetailsSheet read and write the activity's states through with(activity).
 */
package com.example.wirelessphotomonitor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch

/**
 * The app behind the licence gate: the photo pager with its strip, controls and info, or the
 * screen that is open over it.
 */
@Composable
fun MonitorScreen(activity: MainActivity) = with(activity) {
    // Starts on selected; the page count is read from pictures each time, so new photos extend the
    // pager.
    val pagerState = rememberPagerState(selected) { pictures.size }
    LaunchedEffect(selected, pictures.size) {
        // Guarded so an empty list or a stale index never scrolls, and skipped when the pager
        // already shows that page.
        if (selected in pictures.indices && pagerState.currentPage != selected) pagerState.scrollToPage(selected)
    }
    LaunchedEffect(pagerState) { trackSettledPage(pagerState, gallery, currentPhotoZoomed) }
    LaunchedEffect(pagerState.settledPage, rotationRevision.intValue, gallery.value) {
        val page = pagerState.settledPage
        // getOrNull drops neighbours past either end: on page 0 only pictures[1] is prefetched.
        prefetchNeighbors(gallery, listOfNotNull(pictures.getOrNull(page - 1), pictures.getOrNull(page + 1)), rotationRevision.intValue)
    }
    // Reruns each time scrolling starts or stops.
    LaunchedEffect(pagerState.isScrollInProgress) { recordStripActivity(pagerState, stripVisible, stripActivity) }
    // A change in any of these keys cancels the running wait and starts it over.
    LaunchedEffect(stripActivity.intValue, interactionTick.intValue, stripVisible.value, thumbnailScrolling.value, gallery.value, folderBrowser.value, stripHideDelay.intValue) {
        hideStripAfterDelay(pagerState, gallery, folderBrowser, stripVisible, stripHideDelay, thumbnailScrolling)
    }
    // Takes Back only while something is open; on the bare pager the system handles it.
    BackHandler(details.value != null || gallery.value || folderBrowser.value || screen.value != "") {
        // From the external or licence screen, Back goes to the menu; from the menu, it goes to
        // the pager.
        when {
            details.value != null -> details.value = null
            // While photos are picked, Back hands the selection to clearGallerySelection and
            // leaves the gallery open.
            gallery.value && gallerySelection.value.isNotEmpty() -> lifecycleScope.launch { clearGallerySelection(gallerySelection) }
            gallery.value -> gallery.value = false
            folderBrowser.value -> folderBrowser.value = false
            else -> screen.value = if (screen.value == "menu") "" else "menu"
        }
    }
    val shown = details.value
    when {
        shown != null -> DetailsSheet(activity, shown)
        gallery.value -> GalleryScreen(activity)
        folderBrowser.value -> FolderBrowser(activity)
        screen.value == "menu" -> MenuScreen(activity)
        screen.value == "external" -> ExternalFtpScreen(activity)
        screen.value == "license" -> LicenseScreen(activity)
        else -> {
            val current = pictures.getOrNull(selected)
            // Keyed on current, so the tap handler is rebuilt for a new photo.
            Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(current, TapToggleControls(current, controls))) {
                if (pictures.isEmpty()) {
                    Text(tr("No photos have arrived yet", "まだ写真が届いていません"), Modifier.align(Alignment.Center))
                } else {
                    // Swiping is off while zoomed so drags pan instead; pages keyed by path keep
                    // their identity when photos are added.
                    HorizontalPager(pagerState, Modifier.fillMaxSize(), userScrollEnabled = !currentPhotoZoomed.value, key = { pictures[it].absolutePath }) { page ->
                        PhotoImage(pictures[page], Modifier.fillMaxSize(), false, true)
                    }
                }
                // Drawn even when there are no photos, in which case current is null.
                PhotoInfoOverlay(activity, current)
                Column(Modifier.align(Alignment.BottomCenter)) {
                    if (stripVisible.value && pictures.isNotEmpty()) ThumbnailStrip(activity)
                    if (controls.value) Row(Modifier.fillMaxWidth().background(Color(0xCC000000)).padding(8.dp), Arrangement.spacedBy(8.dp)) {
                        Button({ gallery.value = true }) { Text(tr("Gallery", "ギャラリー")) }
                        Button({ folderBrowser.value = true }) { Text(tr("Folders", "フォルダ")) }
                        Button({
                            // Cycles 0, 1, 2, then back to 0, and is saved at once.
                            photoInfoMode.intValue = (photoInfoMode.intValue + 1) % 3
                            viewerPrefs(activity).edit().putInt("photo_info_mode", photoInfoMode.intValue).apply()
                        }) { Text(tr("Info", "情報")) }
                        Button({ screen.value = "menu" }) { Text(tr("Menu", "メニュー")) }
                    }
                }
            }
        }
    }
}

/** The row of thumbnails under the photo; a tap selects one. */
@Composable
private fun ThumbnailStrip(activity: MainActivity) = with(activity) {
    val listState = rememberLazyListState()
    LaunchedEffect(listState) { ScrollingChangeObserver(listState) { thumbnailScrolling.value = it }(this) }
    // Brings the selected thumbnail into view whenever selected changes.
    LaunchedEffect(selected) { if (selected in pictures.indices) listState.scrollToItem(selected) }
    LazyRow(Modifier.fillMaxWidth().background(Color(0xCC000000)).padding(4.dp), listState, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        items(pictures.size, key = { pictures[it].absolutePath }) { index ->
            val border = if (index == selected) Color.White else Color.Transparent
            PhotoImage(pictures[index], Modifier.size(64.dp).border(2.dp, border).clickable {
                selected = index
                // Picking any photo but the newest stops following, so arrivals no longer move the
                // view; picking the newest follows again.
                followNewest = index == latest
                // Restarts the hide delay, so the strip stays up after a tap.
                stripActivity.intValue++
            }, false, false)
        }
    }
}

/** Mode 1 shows PhotoMetadata.defaults, mode 2 every field with a value, mode 0 nothing. */
@Composable
private fun PhotoInfoOverlay(activity: MainActivity, current: File?) = with(activity) {
    // Reloads when the photo, mode, list size or rotation changes.
    val info by produceState(emptyMap<String, String>(), current, photoInfoMode.intValue, selected, pictures.size, rotationRevision.intValue) {
        loadPhotoInfo(current, photoInfoMode, activity)
    }
    // Keeps the order of PhotoMetadata.fields and drops fields with no value, so mode 1 on a photo
    // without those values shows nothing.
    val fields = PhotoMetadata.fields.filter { (photoInfoMode.intValue == 2 || it.key in PhotoMetadata.defaults) && info[it.key] != null }
    if (fields.isNotEmpty()) Column(Modifier.background(Color(0x99000000)).padding(8.dp)) {
        fields.forEach { Text("${tr(it.english, it.japanese)}: ${info[it.key]}", style = MaterialTheme.typography.bodySmall) }
    }
}

/** Every detail of the photo under its group's name, in PhotoMetadata's order. */
@Composable
private fun DetailsSheet(activity: MainActivity, file: File) = with(activity) {
    // Starts empty, so only the Close button shows until loading ends.
    val values by produceState(emptyMap<String, String>(), file) { loadAllDetails(file) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Button({ details.value = null }) { Text(tr("Close", "閉じる")) }
        PhotoMetadata.groups.forEach { (group, name) ->
            val fields = PhotoMetadata.fields.filter { it.group == group && values[it.key] != null }
            // Groups with no valued fields get no heading.
            if (fields.isNotEmpty()) {
                Text(name, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium)
                fields.forEach { Text("${tr(it.english, it.japanese)}: ${values[it.key]}") }
            }
        }
    }
}
