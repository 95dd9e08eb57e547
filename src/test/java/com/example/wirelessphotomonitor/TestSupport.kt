package com.example.wirelessphotomonitor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import javax.imageio.ImageIO
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

fun freePort() = ServerSocket(0).use { it.localPort }

/** Waits for what other threads do, running what they post to the main looper. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The licence server's stand-in, stubs/LicenseServer.java, in a process of its own. */
class LicenseStandIn(version: String = "1.0") : Closeable {
    val port = freePort()
    val url = "http://127.0.0.1:$port/api"
    val reports: File = Files.createTempDirectory("reports").toFile()
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/LicenseServer.java", "$port", version, reports.path)
        .redirectErrorStream(true).start().also { it.inputStream.bufferedReader().readLine() }

    override fun close() { process.destroy(); process.waitFor() }
}

/** Starts MainActivity with its licence client pointed at url (by default a closed local port); closes it after the test. */
class MainActivityRule : ExternalResource() {
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(url: String = "http://127.0.0.1:${freePort()}/api"): MainActivity {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("license", Context.MODE_PRIVATE)
            .edit().putString("server_url", url).commit()
        lateinit var activity: MainActivity
        scenarios += ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        return activity
    }

    /** Closes the started activities and starts MainActivity anew, as after a restart. */
    fun restart(): MainActivity {
        after()
        scenarios.clear()
        return launch()
    }

    override fun after() = scenarios.forEach { it.close() }
}

/** Shows a screen from behind the licence gate, as the app's theme shows it. */
fun MainActivity.show(content: @Composable () -> Unit) {
    setContent { MaterialTheme(colorScheme = darkColorScheme()) { Surface { content() } } }
}

fun writeJpeg(file: File, width: Int = 64, height: Int = 48, rgb: Int = 0x3174BB): File {
    file.parentFile?.mkdirs()
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = java.awt.Color(rgb); fillRect(0, 0, width, height / 2) }
    ImageIO.write(image, "jpg", file)
    return file
}

/** JPEGs of growing sizes in the app's received folder, each newer than the one before. */
fun receivedPhotos(vararg names: String): List<File> {
    val folder = PhotoStorage(ApplicationProvider.getApplicationContext()).receivedDirectory()
    val start = System.currentTimeMillis() - 600_000
    return names.mapIndexed { i, name -> writeJpeg(File(folder, name), 64 + 32 * i, 48 + 16 * i).apply { setLastModified(start + i * 10_000L) } }
        // Native graphics set up their JNI class cache on first use, which aborts when that is on
        // a worker thread: the first decode happens here, on the main thread.
        .also { BitmapFactory.decodeFile(it[0].path) }
}

fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** Draws the activity's window into a PNG. */
fun MainActivity.writePng(file: File) {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
