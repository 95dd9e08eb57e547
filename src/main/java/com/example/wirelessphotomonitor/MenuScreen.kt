/*
 * Lays out the settings page over MainActivity's state. Each TextSetting or SwitchSetting edits a
 * copy kept in remember, and its callback writes through to viewerPrefs, the activity's states or
 * PhotoStorage. pollFtpConnections refreshes the list of connected clients into a local state
 * while the page is shown. wifiAddress turns the Wi-Fi IPv4 integer into the dotted form used in
 * the address line.
 */
package com.example.wirelessphotomonitor

import android.content.Context
import android.net.wifi.WifiManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The FTP server switch with the address to type into the camera and the clients connected, the
 * other screens, and the settings.
 */
@Composable
fun MenuScreen(activity: MainActivity) = with(activity) {
    val ftpConnections = remember { mutableStateOf(FtpConnections()) }
    // Runs while the menu is in composition and is cancelled when it leaves.
    LaunchedEffect(Unit) { pollFtpConnections(ftpConnections) }
    val prefs = viewerPrefs(activity)
    // Field texts are seeded once from the saved values; later edits stay in these states even
    // when they are not saved.
    val port = remember { mutableStateOf(FtpService.ftpPort(activity).toString()) }
    val delay = remember { mutableStateOf(stripHideDelay.intValue.toString()) }
    val projectMode = remember { mutableStateOf(store.projectMode) }
    val photographer = remember { mutableStateOf(store.photographer()) }
    val eventName = remember { mutableStateOf(store.eventName()) }
    val zipTemplate = remember { mutableStateOf(store.zipTemplate()) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(8.dp)) {
        Button({ screen.value = "" }) { Text(tr("Back", "戻る")) }
        SwitchSetting(tr("FTP server", "FTPサーバー"), running) { if (it) startFtp() else stopFtp() }
        // Built from the typed port text, even before it is valid.
        val address = "ftp://${wifiAddress(activity)}:${port.value}"
        Text(tr("Camera: $address, user anonymous", "カメラ設定：$address、ユーザー anonymous"))
        Text(tr("Connected: ", "接続中：") + ftpConnections.value.addresses.joinToString().ifEmpty { "-" })
        // Only whole numbers from 1 to 65535 are saved, so "0" or "70000" leave the stored port
        // unchanged.
        TextSetting(tr("FTP port", "FTPポート"), port) { value -> value.toIntOrNull()?.takeIf { it in 1..65535 }?.let { prefs.edit().putInt("ftp_port", it).apply() } }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ screen.value = "external" }) { Text(tr("External FTP", "外部FTP")) }
            Button({ screen.value = "license" }) { Text(tr("Licence", "ライセンス")) }
        }
        // Zero and up are accepted; the new delay takes effect at once through stripHideDelay,
        // which keys MonitorScreen's hide effect.
        TextSetting(tr("Hide the strip after (s, 0 keeps it)", "サムネイルを隠すまで（秒、0で常時表示）"), delay) { value ->
            value.toIntOrNull()?.takeIf { it >= 0 }?.let { stripHideDelay.intValue = it; prefs.edit().putInt("strip_hide_delay", it).apply() }
        }
        // Reloads pictures after the mode is stored, because changeDirectory reads the folder from
        // the store.
        SwitchSetting(tr("Project mode", "プロジェクトモード"), projectMode.value) { store.projectMode = it; projectMode.value = it; changeDirectory() }
        TextSetting(tr("Photographer", "撮影者"), photographer) { store.setPhotographer(it) }
        TextSetting(tr("Event name", "イベント名"), eventName) { store.setEventName(it) }
        TextSetting(tr("ZIP name template", "ZIP名テンプレート"), zipTemplate) { store.setZipTemplate(it) }
    }
}

/** The device's Wi-Fi IPv4 address. */
fun wifiAddress(context: Context): String {
    @Suppress("DEPRECATION")
    val ip = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo.ipAddress
    return (0..3).joinToString(".") { ((ip shr (it * 8)) and 255).toString() }
}
