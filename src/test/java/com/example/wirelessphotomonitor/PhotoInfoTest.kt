/*
 * Checks how EXIF tags and file facts reach the screen. The first test writes tags into a received
 * JPEG and switches photoInfoMode between 1, 2 and 0 to see which labelled lines the overlay
 * shows. It then long-presses to open the grouped details. The second test calls
 * PhotoMetadata.read and readPhotoDetails directly and checks how values are formatted, including
 * for a file that holds no image.
 */
package com.example.wirelessphotomonitor

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoInfoTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val app = MainActivityRule()

    /**
     * Sets each tag and saves it into the file, then returns the same file, so calls can chain.
     */
    private fun withExif(file: File, vararg tags: Pair<String, String>) = file.apply {
        ExifInterface(path).apply { tags.forEach { (tag, value) -> setAttribute(tag, value) }; saveAttributes() }
    }

    /** The info button's modes show the default fields, every field, or none; a long press opens the details by group. */
    @Test fun infoOverlayAndDetails() {
        withExif(receivedPhotos("shot.jpg")[0], ExifInterface.TAG_MAKE to "Canon", ExifInterface.TAG_MODEL to "EOS R5",
            ExifInterface.TAG_EXPOSURE_TIME to "0.004", ExifInterface.TAG_F_NUMBER to "2.8",
            ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY to "400", ExifInterface.TAG_FOCAL_LENGTH to "50/1")
        val activity = app.launch()
        activity.photoInfoMode.intValue = 1
        activity.show { MonitorScreen(activity) }
        // An exposure of 0.004 s is exactly 1/250, printed with the 秒 suffix.
        rule.waitUntil(5_000) { rule.texts().contains("Shutter speed: 1/250秒") }
        val defaults = rule.texts()
        // Mode 1 shows the default fields, which leave out the maker.
        assertTrue(defaults.containsAll(listOf("Photo / total: 1 / 1", "Camera model: EOS R5", "Aperture: 2.8", "ISO: 400", "Focal length: 50mm")))
        assertFalse(defaults.contains("Camera maker: Canon"))
        activity.photoInfoMode.intValue = 2
        rule.waitUntil(5_000) { rule.texts().contains("Camera maker: Canon") }
        // Width 64 is writeJpeg's default, which receivedPhotos uses for its first photo.
        assertTrue(rule.texts().containsAll(listOf("Width: 64 px", "Extension: JPG")))
        activity.photoInfoMode.intValue = 0
        rule.waitUntil(5_000) { rule.texts().none { it.startsWith("Shutter speed") } }

        rule.onRoot().performTouchInput { longClick(center) }
        rule.waitUntil(5_000) { rule.texts().contains("カメラ") }
        val details = rule.texts()
        // The group headings that PhotoMetadata.groups holds must appear in this order.
        assertEquals(listOf("ファイル", "日時", "画像", "カメラ", "露出・撮影設定", "画像処理・WB"), details.filter { it in PhotoMetadata.groups.values })
        assertTrue(details.containsAll(listOf("Camera maker: Canon", "Shutter speed: 1/250秒")))
    }

    /** Shutter speeds snap to whole denominators within 0.5%, lengths print in millimetres, sizes in binary MB, ratios reduced. */
    @Test fun formattingRules() {
        val folder = Files.createTempDirectory("info").toFile()
        fun read(vararg tags: Pair<String, String>) = PhotoMetadata.read(withExif(writeJpeg(File(folder, "p.jpg"), 400, 300), *tags), 1, 1)
        // 1/0.3 is 3.333, more than 0.5% away from 3, so it isn't snapped and prints with two
        // decimals.
        assertEquals("1/3.33秒", read(ExifInterface.TAG_EXPOSURE_TIME to "0.3")["shutter"])
        // 2.5 s prints as seconds, not as a fraction.
        assertEquals("2.5秒", read(ExifInterface.TAG_EXPOSURE_TIME to "2.5")["shutter"])
        val photo = read(ExifInterface.TAG_FOCAL_LENGTH to "245/10", ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM to "35")
        // 245/10 is 24.5 mm; 400 by 300 reduces to 4:3, and 120000 pixels is 0.12 MP.
        assertEquals(listOf("24.5mm", "35mm", "4:3", "0.12 MP"), listOf(photo["focal"], photo["focal35"], photo["ratio"], photo["megapixels"]))
        // 1572864 bytes is 1.5 times 1048576, so binary megabytes give 1.50 MB.
        val notAnImage = File(folder, "blank.jpg").apply { writeBytes(ByteArray(1_572_864)) }
        val facts = runBlocking { readPhotoDetails(notAnImage) }
        assertEquals("1.50 MB", facts["size"])
        // With nothing to decode, only these file keys come back, with no dimensions or EXIF
        // values.
        assertEquals(setOf("name", "extension", "size", "path", "folder", "index", "modified", "format"), facts.keys)
    }
}
