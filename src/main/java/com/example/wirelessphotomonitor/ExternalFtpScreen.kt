/*
 * Compose screen for editing external FTP profiles and for starting and stopping the external
 * monitor. Every value lives in a remembered MutableState, and these states are handed to the
 * helpers in ExternalFtpProfiles.kt. On first composition the profiles are loaded and then given
 * to initExternalProfiles. Tapping a profile or New profile copies its fields into the form
 * through selectProfile. Save builds a Profile from the form fields and passes it to
 * ExternalFtpProfiles.save. Start parses the port and the interval and passes a Config to the
 * activity's externalMonitor, and the activity's externalStatus is shown at the bottom.
 */
package com.example.wirelessphotomonitor

import android.content.Context
import androidx.compose.foundation.clickable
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
 * The saved profiles of external FTP/FTPS servers, their fields, and Start and Stop of the
 * monitor that downloads their new photos into the received folder.
 */
@Composable
fun ExternalFtpScreen(activity: MainActivity) = with(activity) {
    // The "external_ftp" preference file holds both the profile array and the selected id;
    // remember keeps getSharedPreferences from running on every recomposition.
    val prefs = remember { getSharedPreferences("external_ftp", Context.MODE_PRIVATE) }
    val profilesError = remember { mutableStateOf("") }
    val profiles = remember { mutableStateOf(emptyList<ExternalFtpProfiles.Profile>()) }
    // Restores the last selection; a missing value becomes "".
    val selectedProfileId = remember { mutableStateOf(prefs.getString("selected_profile", "") ?: "") }
    // The form fields start empty or false, and they stay that way until the launched effect below
    // has run.
    val name = remember { mutableStateOf("") }
    val host = remember { mutableStateOf("") }
    val port = remember { mutableStateOf("") }
    val user = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val folder = remember { mutableStateOf("") }
    val ftps = remember { mutableStateOf(false) }
    val recursive = remember { mutableStateOf(false) }
    val initialDownload = remember { mutableStateOf(false) }
    val interval = remember { mutableStateOf("") }
    // With the Unit key, the effect runs once when the screen enters composition. The profiles are
    // loaded first, so the list is filled before it is passed on.
    LaunchedEffect(Unit) {
        ExternalFtpProfiles.load(prefs, profiles, profilesError)
        initExternalProfiles(profilesError, selectedProfileId, prefs, profiles, name, host, port, user, password, folder, ftps, recursive, initialDownload, interval)
    }
    // Binds every form state once, so that a tap only has to supply the id.
    fun select(id: String) = selectProfile(prefs, profiles, selectedProfileId, name, host, port, user, password, folder, ftps, recursive, initialDownload, interval, id)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(6.dp)) {
        Button({ screen.value = "menu" }) { Text(tr("Back", "戻る")) }
        if (profilesError.value.isNotEmpty()) Text(tr("Saved profiles can't be read: ", "保存したプロファイルを読めません：") + profilesError.value)
        // A filled dot marks the selected id; a profile with an empty name is labelled by its
        // host.
        profiles.value.forEach { profile ->
            Text((if (profile.id == selectedProfileId.value) "● " else "○ ") + profile.name.ifEmpty { profile.host }, Modifier.clickable { select(profile.id) }.padding(8.dp))
        }
        // Selecting "" fills the form with defaults, and the next Save adds a profile instead of
        // replacing one, as long as no stored profile has an empty id.
        Button({ select("") }) { Text(tr("New profile", "新規プロファイル")) }
        TextSetting(tr("Profile name", "プロファイル名"), name)
        TextSetting(tr("Host", "ホスト"), host)
        TextSetting(tr("Port", "ポート"), port)
        TextSetting(tr("User", "ユーザー"), user)
        TextSetting(tr("Password", "パスワード"), password)
        TextSetting(tr("Folder", "フォルダ"), folder)
        SwitchSetting("FTPS", ftps.value) { ftps.value = it }
        SwitchSetting(tr("Include subfolders", "サブフォルダも取得"), recursive.value) { recursive.value = it }
        SwitchSetting(tr("Download existing photos", "既存の写真も取得"), initialDownload.value) { initialDownload.value = it }
        TextSetting(tr("Interval (s, 1-30)", "間隔（秒、1〜30）"), interval)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({
                // The empty id is a placeholder; save assigns the real id from the selection.
                ExternalFtpProfiles.save(prefs, profiles, selectedProfileId, ExternalFtpProfiles.Profile("", name.value, host.value, port.value,
                    user.value, password.value, folder.value, ftps.value, recursive.value, initialDownload.value, interval.value))
            }) { Text(tr("Save", "保存")) }
            Button({
                try {
                    // The values are trimmed before parsing, so "2121 " gives 2121.
                    // NumberFormatException extends IllegalArgumentException, so a non-numeric
                    // port or interval ends in the catch below, as does any
                    // IllegalArgumentException from Config or start.
                    externalMonitor.start(ExternalFtpMonitor.Config(host.value, port.value.trim().toInt(), user.value, password.value, folder.value,
                        ftps.value, recursive.value, interval.value.trim().toInt(), initialDownload.value))
                } catch (e: IllegalArgumentException) {
                    // Only the status text changes here; nothing is started.
                    externalStatus.value = tr("Check the host, the port (1-65535) and the interval (1-30 s)", "ホスト、ポート（1〜65535）、間隔（1〜30秒）を確認してください")
                }
            }) { Text(tr("Start", "開始")) }
            Button({ externalMonitor.stop() }) { Text(tr("Stop", "停止")) }
        }
        Text(externalStatus.value)
    }
}
