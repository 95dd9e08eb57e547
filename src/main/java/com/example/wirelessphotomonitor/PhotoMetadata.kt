/*
 * Builds a map from field keys to display strings for one photo file, using file-system facts,
 * image bounds from a header-only decode, and selected EXIF tags. The fields list gives each key
 * its labels, its group and, for most keys, an EXIF tag name. The groups map orders the group keys
 * and gives their Japanese titles. read fills the file values first, then the decoder values, then
 * walks fields in order to add EXIF values, so a key with no value or a blank value is simply
 * absent. Shutter and focal values are reformatted by the private helpers, and every other tag is
 * kept as its raw string.
 */
package com.example.wirelessphotomonitor

import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

object PhotoMetadata {
    /**
     * Entries without a tag name are filled only by the file and decoder steps in read. This list
     * order is the order in which read visits the tags. "FocusMode" and "XPTitle" are plain
     * strings rather than ExifInterface constants; read passes them to getAttribute in the same
     * way, and a null result is skipped.
     */
    val fields = listOf(
        PhotoField("name", "ファイル名", "Filename", "file"),
        PhotoField("extension", "拡張子", "Extension", "file"),
        PhotoField("size", "ファイルサイズ", "File size", "file"),
        PhotoField("path", "保存先", "Path", "file"),
        PhotoField("folder", "フォルダ名", "Folder", "file"),
        PhotoField("index", "写真番号 / 総枚数", "Photo / total", "file"),
        PhotoField("modified", "更新日時", "Modified", "date"),
        PhotoField("taken", "撮影日時", "Taken", "date", ExifInterface.TAG_DATETIME_ORIGINAL),
        PhotoField("digitized", "デジタル化日時", "Digitized", "date", ExifInterface.TAG_DATETIME_DIGITIZED),
        PhotoField("datetime", "画像の日時", "Image datetime", "date", ExifInterface.TAG_DATETIME),
        PhotoField("subsec", "撮影日時の小数秒", "Subsecond", "date", ExifInterface.TAG_SUBSEC_TIME_ORIGINAL),
        PhotoField("offset", "撮影日時タイムゾーン", "Timezone", "date", ExifInterface.TAG_OFFSET_TIME_ORIGINAL),
        PhotoField("width", "画像幅", "Width", "image"),
        PhotoField("height", "画像高さ", "Height", "image"),
        PhotoField("megapixels", "総画素数", "Megapixels", "image"),
        PhotoField("ratio", "縦横比", "Aspect ratio", "image"),
        PhotoField("format", "画像形式", "Format", "image"),
        PhotoField("orientation", "画像の向き", "Orientation", "image", ExifInterface.TAG_ORIENTATION),
        PhotoField("colorspace", "色空間", "Color space", "image", ExifInterface.TAG_COLOR_SPACE),
        PhotoField("components", "成分構成", "Components", "image", ExifInterface.TAG_COMPONENTS_CONFIGURATION),
        PhotoField("bits", "ビット深度", "Bits per sample", "image", ExifInterface.TAG_BITS_PER_SAMPLE),
        PhotoField("compression", "圧縮方式", "Compression", "image", ExifInterface.TAG_COMPRESSION),
        PhotoField("profile", "ICCプロファイル情報", "ICC profile", "image"),
        PhotoField("make", "カメラメーカー", "Camera maker", "camera", ExifInterface.TAG_MAKE),
        PhotoField("model", "カメラ機種", "Camera model", "camera", ExifInterface.TAG_MODEL),
        PhotoField("serial", "カメラシリアル", "Camera serial", "camera", ExifInterface.TAG_BODY_SERIAL_NUMBER),
        PhotoField("owner", "カメラ所有者", "Camera owner", "camera", ExifInterface.TAG_CAMERA_OWNER_NAME),
        PhotoField("lensmake", "レンズメーカー", "Lens maker", "lens", ExifInterface.TAG_LENS_MAKE),
        PhotoField("lensmodel", "レンズ名", "Lens model", "lens", ExifInterface.TAG_LENS_MODEL),
        PhotoField("lensserial", "レンズシリアル", "Lens serial", "lens", ExifInterface.TAG_LENS_SERIAL_NUMBER),
        PhotoField("lensspec", "レンズ仕様", "Lens specification", "lens", ExifInterface.TAG_LENS_SPECIFICATION),
        PhotoField("fnumber", "絞り値", "Aperture", "exposure", ExifInterface.TAG_F_NUMBER),
        PhotoField("aperture", "APEX絞り値", "Aperture APEX", "exposure", ExifInterface.TAG_APERTURE_VALUE),
        PhotoField("shutter", "シャッター速度", "Shutter speed", "exposure", ExifInterface.TAG_EXPOSURE_TIME),
        PhotoField("shutterapex", "APEXシャッター", "Shutter APEX", "exposure", ExifInterface.TAG_SHUTTER_SPEED_VALUE),
        PhotoField("iso", "ISO感度", "ISO", "exposure", ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY),
        PhotoField("isoindex", "感度種別", "Sensitivity type", "exposure", ExifInterface.TAG_SENSITIVITY_TYPE),
        PhotoField("focal", "焦点距離", "Focal length", "exposure", ExifInterface.TAG_FOCAL_LENGTH),
        PhotoField("focal35", "35mm換算焦点距離", "35mm equiv.", "exposure", ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM),
        PhotoField("exposuremode", "露出モード", "Exposure mode", "exposure", ExifInterface.TAG_EXPOSURE_MODE),
        PhotoField("exposureprogram", "露出プログラム", "Exposure program", "exposure", ExifInterface.TAG_EXPOSURE_PROGRAM),
        PhotoField("bias", "露出補正", "Exposure bias", "exposure", ExifInterface.TAG_EXPOSURE_BIAS_VALUE),
        PhotoField("metering", "測光方式", "Metering", "exposure", ExifInterface.TAG_METERING_MODE),
        PhotoField("brightness", "輝度値", "Brightness", "exposure", ExifInterface.TAG_BRIGHTNESS_VALUE),
        PhotoField("maxaperture", "最大絞り値", "Max aperture", "exposure", ExifInterface.TAG_MAX_APERTURE_VALUE),
        PhotoField("subjectdistance", "被写体距離", "Subject distance", "focus", ExifInterface.TAG_SUBJECT_DISTANCE),
        PhotoField("distancerange", "被写体距離範囲", "Distance range", "focus", ExifInterface.TAG_SUBJECT_DISTANCE_RANGE),
        PhotoField("subjectarea", "被写体位置", "Subject area", "focus", ExifInterface.TAG_SUBJECT_AREA),
        PhotoField("focus", "AF方式", "Focus mode", "focus", "FocusMode"),
        PhotoField("contrast", "コントラスト", "Contrast", "processing", ExifInterface.TAG_CONTRAST),
        PhotoField("saturation", "彩度", "Saturation", "processing", ExifInterface.TAG_SATURATION),
        PhotoField("sharpness", "シャープネス", "Sharpness", "processing", ExifInterface.TAG_SHARPNESS),
        PhotoField("whitebalance", "ホワイトバランス", "White balance", "processing", ExifInterface.TAG_WHITE_BALANCE),
        PhotoField("lightsource", "光源", "Light source", "processing", ExifInterface.TAG_LIGHT_SOURCE),
        PhotoField("gain", "ゲイン補正", "Gain control", "processing", ExifInterface.TAG_GAIN_CONTROL),
        PhotoField("scene", "シーン撮影タイプ", "Scene type", "processing", ExifInterface.TAG_SCENE_CAPTURE_TYPE),
        PhotoField("customrender", "カスタム画像処理", "Custom rendering", "processing", ExifInterface.TAG_CUSTOM_RENDERED),
        PhotoField("digitalzoom", "デジタルズーム", "Digital zoom", "processing", ExifInterface.TAG_DIGITAL_ZOOM_RATIO),
        PhotoField("flash", "フラッシュ発光情報", "Flash", "flash", ExifInterface.TAG_FLASH),
        PhotoField("flashenergy", "フラッシュエネルギー", "Flash energy", "flash", ExifInterface.TAG_FLASH_ENERGY),
        PhotoField("gpslat", "GPS緯度", "GPS latitude", "gps", ExifInterface.TAG_GPS_LATITUDE),
        PhotoField("gpslon", "GPS経度", "GPS longitude", "gps", ExifInterface.TAG_GPS_LONGITUDE),
        PhotoField("gpsalt", "GPS高度", "GPS altitude", "gps", ExifInterface.TAG_GPS_ALTITUDE),
        PhotoField("gpsdate", "GPS日付", "GPS date", "gps", ExifInterface.TAG_GPS_DATESTAMP),
        PhotoField("gpstime", "GPS時刻", "GPS time", "gps", ExifInterface.TAG_GPS_TIMESTAMP),
        PhotoField("gpsdirection", "撮影方向", "GPS direction", "gps", ExifInterface.TAG_GPS_IMG_DIRECTION),
        PhotoField("software", "ソフトウェア", "Software", "other", ExifInterface.TAG_SOFTWARE),
        PhotoField("artist", "撮影者", "Artist", "other", ExifInterface.TAG_ARTIST),
        PhotoField("copyright", "著作権", "Copyright", "other", ExifInterface.TAG_COPYRIGHT),
        PhotoField("description", "画像説明", "Description", "other", ExifInterface.TAG_IMAGE_DESCRIPTION),
        PhotoField("usercomment", "ユーザーコメント", "User comment", "other", ExifInterface.TAG_USER_COMMENT),
        PhotoField("imagedescription", "XPタイトル", "XP title", "other", "XPTitle"),
        PhotoField("exifversion", "EXIFバージョン", "EXIF version", "other", ExifInterface.TAG_EXIF_VERSION),
        PhotoField("maker", "メーカー独自情報（識別）", "Maker note (raw)", "other", ExifInterface.TAG_MAKER_NOTE)
    )

    /**
     * linkedMapOf keeps insertion order, so iterating it yields the groups in this listed order.
     * Every group key used in fields appears here.
     */
    val groups = linkedMapOf(
        "file" to "ファイル",
        "date" to "日時",
        "image" to "画像",
        "camera" to "カメラ",
        "lens" to "レンズ",
        "exposure" to "露出・撮影設定",
        "focus" to "フォーカス",
        "processing" to "画像処理・WB",
        "flash" to "フラッシュ",
        "gps" to "位置情報",
        "other" to "その他EXIF"
    )

    /**
     * All nine entries are keys that appear in fields.
     */
    val defaults = setOf("name", "index", "size", "taken", "model", "fnumber", "shutter", "iso", "focal")

    /**
     * Builds a new map on each call from the file path; nothing is cached. index and total are not
     * checked and only go into the "index" string, so 3 and 12 give "3 / 12".
     */
    fun read(file: File, index: Int, total: Int): Map<String, String> {
        val values = mutableMapOf<String, String>()
        values["name"] = file.name
        // The extension is the text after the last dot, and is empty when there is none. Locale.US
        // keeps the uppercasing independent of the device locale.
        values["extension"] = file.extension.uppercase(Locale.US)
        // Uses binary megabytes: 1,572,864 bytes / 1,048,576 = 1.5, giving "1.50 MB". A missing
        // file has length 0, which gives "0.00 MB".
        values["size"] = String.format(
            Locale.US,
            "%.2f MB",
            file.length().toDouble() / (1024.0 * 1024.0)
        )
        values["path"] = file.absolutePath
        // parentFile is null for a bare file name, which gives an empty folder name.
        values["folder"] = file.parentFile?.name.orEmpty()
        values["index"] = "$index / $total"
        // Formats the time with the device locale and the default time zone. A fresh
        // SimpleDateFormat is created on each call, because instances are not thread-safe.
        values["modified"] = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Date(file.lastModified()))
        // The format comes from the name rather than the decoded data, so a misnamed file reports
        // its extension.
        values["format"] = file.extension.uppercase(Locale.US)
        // inJustDecodeBounds makes decodeFile read only the header and fill in outWidth, outHeight
        // and outColorSpace without allocating pixels. The returned bitmap is null and is ignored.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // The decoder leaves the size non-positive when it cannot read the header. The same width
        // check later decides whether the EXIF step runs at all.
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            values["width"] = "${bounds.outWidth} px"
            values["height"] = "${bounds.outHeight} px"
            // Converting to Double before multiplying avoids Int overflow. For example, 4000 ×
            // 3000 / 1,000,000 gives "12.00 MP".
            values["megapixels"] = String.format(Locale.US, "%.2f MP", bounds.outWidth.toDouble() * bounds.outHeight / 1_000_000.0)
            // Dividing both sides by their gcd reduces the ratio. For example, 1920×1080 has gcd
            // 120, giving "16:9". Sizes with no common factor stay as they are, such as
            // "4001:3000".
            val gcd = gcd(bounds.outWidth, bounds.outHeight)
            values["ratio"] = "${bounds.outWidth / gcd}:${bounds.outHeight / gcd}"
            // The decoder names the colour space of the embedded ICC profile, or sRGB without one.
            bounds.outColorSpace?.let { values["profile"] = it.name }
        }
        // If EXIF can't be opened, or the file holds no image (ExifInterface would still give default
        // values), the map holds only the file values and those the decoder gave.
        val exif = runCatching { ExifInterface(file.absolutePath) }.getOrNull()?.takeIf { bounds.outWidth > 0 } ?: return values
        fields.forEach { field ->
            val tag = field.tag ?: return@forEach
            // runCatching makes a failing tag skip only its own field. A null result means the tag
            // is absent.
            val raw = runCatching { exif.getAttribute(tag) }.getOrNull() ?: return@forEach
            if (raw.isBlank()) return@forEach
            // Any value longer than 300 characters, such as a long raw maker note, is cut to 300
            // characters followed by an ellipsis.
            values[field.key] = when (field.key) {
                "shutter" -> formatShutter(exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, Double.NaN), raw)
                "focal" -> formatMillimeters(exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, Double.NaN), raw)
                "focal35" -> formatMillimeters(exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, Double.NaN), raw)
                else -> raw
            }.let { if (it.length > 300) it.take(300) + "…" else it }
        }
        return values
    }

    /**
     * Returns the raw EXIF text when the parsed value is NaN, which is getAttributeDouble's
     * default here, or when it is zero or negative. For example, 2.5 gives "2.5秒", 0.004 gives a
     * denominator of 250 and so "1/250秒", and 0.3 gives 3.333, which is too far from 3 and so
     * gives "1/3.33秒".
     */
    private fun formatShutter(seconds: Double, fallback: String) = when {
        !seconds.isFinite() || seconds <= 0 -> fallback
        seconds >= 1 -> "${formatNumber(seconds)}秒"
        else -> {
            val denominator = 1.0 / seconds
            val rounded = denominator.roundToInt()
            // The 0.5% relative tolerance absorbs rounding in stored values. For example, 0.0166
            // gives 60.24, whose error of 0.24/60.24 ≈ 0.004 is within tolerance, giving "1/60秒".
            if (rounded > 0 && abs(denominator - rounded) / denominator < 0.005) "1/${rounded}秒"
            else "1/${formatNumber(denominator)}秒"
        }
    }

    /**
     * For example, 50.0 gives "50mm" and 4.25 gives "4.25mm". NaN or a negative value returns the
     * raw text.
     */
    private fun formatMillimeters(millimeters: Double, fallback: String) =
        if (millimeters.isFinite() && millimeters >= 0) "${formatNumber(millimeters)}mm" else fallback

    /**
     * Rounds to two decimals, then strips trailing zeros and any trailing dot. For example,
     * "50.00" becomes "50", and 2.50 becomes "2.5". Locale.US guarantees a dot separator, which
     * the trimming relies on.
     */
    private fun formatNumber(value: Double): String =
        String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')

    /**
     * This is Euclid's algorithm; for example, (1920,1080) → (1080,840) → (840,240) → (240,120) →
     * (120,0) gives 120. coerceAtLeast(1) keeps the result at least 1, so a zero argument pair
     * cannot cause a division by zero in the ratio.
     */
    private fun gcd(a: Int, b: Int): Int = if (b == 0) a.coerceAtLeast(1) else gcd(b, a % b)
}
