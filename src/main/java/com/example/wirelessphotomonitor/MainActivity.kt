/*
 * Holds the viewer's state as Compose snapshot state on the activity and builds the UI from it.
 * onCreate points FtpService's upload callback at changeDirectory, which rereads the received
 * folder into pictures and picks the selected index. The composables of the other files read and
 * write these states through with(activity), so a change such as gallery.value = true switches the
 * screen on the next recomposition. cachedBitmap decodes photos into an LRU cache and PhotoImage
 * shows them with zoom, pan and twist gestures. rotatePhoto rewrites a file's EXIF orientation and
 * bumps rotationRevision, which changes the cache key and restarts PhotoImage's loading.
 */
package com.example.wirelessphotomonitor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.util.LruCache
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Japanese when the device's language is Japanese, else English. */
fun Context.tr(english: String, japanese: String): String =
    if (resources.configuration.locales[0].language == "ja") japanese else english

/** The viewer's settings: FTP port, strip-hide delay, info mode, gallery thumbnail size. */
fun viewerPrefs(context: Context) = context.getSharedPreferences("viewer", Context.MODE_PRIVATE)

class MainActivity : ComponentActivity() {
    val store by lazy { PhotoStorage(this) }
    val licenseClient by lazy { FppLicenseClient(this) }

    // The JPEGs of the received folder, oldest first; latest is the newest's index.
    var pictures by mutableStateOf(emptyList<File>())
    var latest by mutableIntStateOf(-1)
    // Index into pictures of the photo shown; MonitorScreen scrolls the pager to it and
    // ThumbnailStrip outlines it.
    var selected by mutableIntStateOf(0)
    // While true, changeDirectory moves selected to each new photo; a thumbnail tap sets it true
    // only when the newest one is picked.
    var followNewest by mutableStateOf(true)
    // Read from FtpService on every access rather than kept here.
    val running get() = FtpService.isRunning()

    // Chooses between LicenseGate and MonitorScreen in setContent.
    val licenseAllowed = mutableStateOf(false)
    val gallery = mutableStateOf(false)
    val folderBrowser = mutableStateOf(false)
    val controls = mutableStateOf(false)
    val stripVisible = mutableStateOf(true)
    // Counters whose only job is to change: MonitorScreen's strip-hiding effect is keyed on this
    // and on interactionTick, so each increment restarts the hide delay.
    val stripActivity = mutableIntStateOf(0)
    val interactionTick = mutableIntStateOf(0)
    val thumbnailScrolling = mutableStateOf(false)
    // Keys of the photos picked in the gallery; while non-empty, Back clears it before it closes
    // the gallery.
    val gallerySelection = mutableStateOf(emptySet<String>())
    // Set through photoImageZoom from the shown photo's scale; while true the pager's swiping is
    // off, so drags pan the photo.
    val currentPhotoZoomed = mutableStateOf(false)
    // Bumped after each rotation; part of cachedBitmap's key and of PhotoImage's load keys, so
    // turned photos are decoded again.
    val rotationRevision = mutableIntStateOf(0)
    // The photo whose details sheet is open, or null; MonitorScreen shows the sheet over
    // everything else while it is set.
    val details = mutableStateOf<File?>(null)
    // The open full screen: "menu", "external", "license", or "" for the photo.
    val screen = mutableStateOf("")
    // Loaded from the prefs on first access; the Info button cycles it 0, 1, 2 and writes it back
    // under the same key.
    val photoInfoMode by lazy { mutableIntStateOf(viewerPrefs(this).getInt("photo_info_mode", 0)) }
    val stripHideDelay by lazy { mutableIntStateOf(viewerPrefs(this).getInt("strip_hide_delay", 3)) }
    val galleryThumbnailDp by lazy { mutableFloatStateOf(viewerPrefs(this).getFloat("gallery_thumbnail_dp", 120f)) }

    val externalStatus = mutableStateOf("")
    val externalMonitor by lazy {
        ExternalFtpMonitor(this, lifecycleScope, { store.receivedDirectory() }, { externalStatus.value = it }, { runOnUiThread { changeDirectory() } })
    }

    // Sized in bytes by sizeOf, so the cache holds a sixth of the heap limit: with a 512 MB limit,
    // about 85 MB of bitmaps before the least recently used are dropped.
    private val bitmaps = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 6).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Posting to the UI thread keeps changeDirectory's state writes on the main thread,
        // whichever thread reports the upload.
        FtpService.onUpload = { runOnUiThread { changeDirectory() } }
        // Fills pictures before the first composition, so the pager starts on the newest photo
        // while followNewest is true.
        changeDirectory()
        setContent {
            CompositionLocalProvider(LocalViewConfiguration provides MenuViewConfiguration(LocalViewConfiguration.current)) {
                MaterialTheme(colorScheme = darkColorScheme()) {
                    Surface {
                        if (licenseAllowed.value) MonitorScreen(this) else LicenseGate(this)
                    }
                }
            }
        }
    }

    /** Reloads pictures from the received folder; while following, the newest is selected. */
    fun changeDirectory() {
        pictures = PhotoStorage.photos(store.receivedDirectory())
        latest = pictures.lastIndex
        // With 3 photos and followNewest false, a selected of 5 drops to 2; with none, latest is
        // -1 and selected ends at 0, which MonitorScreen checks against pictures.indices before
        // use.
        selected = (if (followNewest) latest else selected.coerceAtMost(latest)).coerceAtLeast(0)
    }

    fun startFtp() {
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        // Passes the received folder's path as the "root" extra, the same folder changeDirectory
        // reads.
        startForegroundService(Intent(this, FtpService::class.java).putExtra("root", store.receivedDirectory().absolutePath))
    }

    fun stopFtp() {
        stopService(Intent(this, FtpService::class.java))
    }

    /**
     * The photo decoded to about requested pixels on its long side and turned by its EXIF
     * orientation, cached by file, size and rotation revision; null when it can't be decoded.
     */
    fun cachedBitmap(file: File, requested: Int, rotationRevision: Int): Bitmap? {
        // Each size and revision gets its own entry, so a thumbnail and the full photo of one file
        // are cached apart, and entries of an older revision are no longer hit.
        val key = "${file.absolutePath}|$requested|$rotationRevision"
        bitmaps.get(key)?.let { return it }
        // This first pass reads only the dimensions, not the pixels, to pick the sample size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        // The sample keeps doubling while the result would still be at least requested: a
        // 6000×4000 photo asked at 2200 stops at sample 2 (3000 px), and asked at 480 it stops at
        // sample 8 (750 px).
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= requested) sample *= 2
        val decoded = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        // A file whose EXIF can't be read is shown as decoded.
        val degrees = runCatching { ExifInterface(file.absolutePath).rotationDegrees }.getOrDefault(0)
        val bitmap = if (degrees == 0) decoded
        else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
        // The turned bitmap is what gets stored, so later hits skip both decoding and rotating.
        bitmaps.put(key, bitmap)
        return bitmap
    }

    /** Turns the photo for good by quarter turns: its EXIF orientation is rewritten. */
    private fun rotatePhoto(file: File, steps: Int) {
        // File writes run on the IO dispatcher; any failure is swallowed by runCatching and leaves
        // rotationRevision as it was.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                // Keeps the file's time, by which pictures are ordered.
                val modified = file.lastModified()
                ExifInterface(file.absolutePath).apply {
                    // rotate() keeps an undefined orientation; a photo without one stands upright.
                    if (getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) == ExifInterface.ORIENTATION_UNDEFINED) setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
                    // rotate takes degrees in multiples of 90, so each step is one quarter turn.
                    rotate(steps * 90)
                    saveAttributes()
                }
                file.setLastModified(modified)
                // Reached only after the save succeeds; the new revision makes cachedBitmap and
                // PhotoImage load the turned photo.
                rotationRevision.intValue++
            }
        }
    }

    /**
     * Shows a photo, loaded off the main thread. With gestures: double tap, pinch and pan zoom, a
     * twist turns it, a pinch-in opens the gallery, a tap toggles the controls and a long press
     * opens its details. preserveOriginalBitmap keeps the shown bitmap while a new one loads.
     */
    @Composable
    fun PhotoImage(file: File, modifier: Modifier, preserveOriginalBitmap: Boolean, gesturesEnabled: Boolean) {
        // Read here so this composable recomposes, and its loading restarts, when any photo is
        // rotated.
        val revision = rotationRevision.intValue
        val bitmap by produceState<Bitmap?>(null, file, revision) {
            // Clears the old bitmap so the previous photo is not shown while this one loads.
            if (!preserveOriginalBitmap) value = null
            // Full-screen photos are decoded at 2200 px and thumbnails at 480.
            value = withContext(Dispatchers.IO) { photoImageBitmapLoader(this@MainActivity, file, if (gesturesEnabled) 2200 else 480, revision) }
        }
        // Thumbnails stop here, with no gesture state and no pointer handlers.
        if (!gesturesEnabled) {
            Box(modifier) { bitmap?.let { Image(it.asImageBitmap(), file.name, Modifier.matchParentSize()) } }
            return
        }
        val scale = remember { mutableFloatStateOf(1f) }
        val panX = remember { mutableFloatStateOf(0f) }
        val panY = remember { mutableFloatStateOf(0f) }
        val twistPreview = remember { mutableFloatStateOf(0f) }
        // The handlers below are installed once with key Unit; these wrappers let them call the
        // latest lambdas, such as a rotation of the current file, without being restarted.
        val latestPhotoTap = rememberUpdatedState<(() -> Unit)?> { controls.value = !controls.value }
        val latestPinchToGallery = rememberUpdatedState<(() -> Unit)?> { gallery.value = true }
        val latestRotateRequested = rememberUpdatedState<((Int) -> Unit)?> { steps -> rotatePhoto(file, steps) }
        // Restarts on every scale change to report whether the photo is zoomed.
        LaunchedEffect(scale.floatValue) { photoImageZoom({ currentPhotoZoomed.value = it }, scale) }
        // A new selection resets zoom, pan and twist, so the photo left behind starts unzoomed
        // when it comes back.
        LaunchedEffect(selected) { photoImageReset(scale, panX, panY, twistPreview) }
        Box(
            modifier
                .pointerInput(Unit) { PinchGestureHandler(scale, latestPinchToGallery)(this) }
                .pointerInput(Unit) { RotateGestureHandler(twistPreview, latestRotateRequested)(this) }
                .pointerInput(Unit) { photoImageGestures(scale, panX, panY, { details.value = file }, latestPhotoTap) }
                .pointerInput(Unit) {
                    // A pinch-out zooms, both ways from then on; while zoomed, a drag pans. Unzoomed drags go to the pager.
                    awaitEachGesture {
                        // Starts even when another handler has already consumed the down, since
                        // the pinch and rotate handlers watch the same pointers.
                        awaitFirstDown(requireUnconsumed = false)
                        var zooming = false
                        do {
                            val event = awaitPointerEvent()
                            val zoom = event.calculateZoom()
                            val pan = event.calculatePan()
                            // Once set, this stays set for the rest of the gesture. A pinch-in at
                            // scale 1 never sets it, so it is left unconsumed here, and a
                            // one-finger drag at scale 1 stays with the pager.
                            zooming = zooming || scale.floatValue > 1.01f || zoom > 1f
                            if (zooming && (zoom != 1f || pan != Offset.Zero)) {
                                // Clamped to 1..6: at 5, a zoom of 1.5 gives 7.5 and stops at 6.
                                scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 6f)
                                panX.floatValue += pan.x
                                panY.floatValue += pan.y
                                // Consumed so the pager does not scroll along with the pan.
                                event.changes.forEach { it.consume() }
                            }
                        } while (event.changes.any { it.pressed })
                    }
                }
        ) {
            bitmap?.let {
                Image(it.asImageBitmap(), file.name, Modifier.matchParentSize().graphicsLayer {
                    scaleX = scale.floatValue; scaleY = scale.floatValue
                    translationX = panX.floatValue; translationY = panY.floatValue
                    rotationZ = twistPreview.floatValue
                })
            }
        }
    }
}
