/*
 * Two licence screens built on FppLicenseClient. LicenseGate checks the licence once on entry and
 * offers Activate and Retry. LicenseScreen shows the status, activation, verification, the
 * device-info consent, the update check and a problem report form. Each screen keeps its text and
 * flags in remembered states and passes them to suspend helpers launched in lifecycleScope. A busy
 * flag is set before each launch and passed to the helper, and the buttons stay disabled while it
 * is true.
 */
package com.example.wirelessphotomonitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * The only screen until the licence allows: the server's answer, a key to activate and Retry.
 */
@Composable
fun LicenseGate(activity: MainActivity) = with(activity) {
    // Starts true, so both buttons are disabled and the waiting text is shown until the first
    // check changes it.
    val checking = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf("") }
    val errorDetail = remember { mutableStateOf("") }
    val showErrorDetail = remember { mutableStateOf(false) }
    val key = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The Unit key makes the entry check run once when the gate enters composition.
    LaunchedEffect(Unit) { licensedEntryCheck(licenseClient, activity, checking, licenseAllowed, errorDetail, showErrorDetail, message) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), Arrangement.spacedBy(8.dp)) {
        Text(tr("Licence", "ライセンス"), style = MaterialTheme.typography.headlineSmall)
        // The server's message is hidden while checking.
        Text(if (checking.value) tr("Checking the licence…", "ライセンスを確認しています…") else message.value)
        // DetailToggle draws nothing while errorDetail is empty.
        DetailToggle(activity, errorDetail.value, showErrorDetail)
        TextSetting(tr("Licence key", "ライセンスキー"), key)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({
                // Set before the launch, so the buttons disable on the next recomposition, even
                // before the coroutine has run.
                busy.value = true
                lifecycleScope.launch { licensedEntryActivate(licenseClient, key, activity, licenseAllowed, errorDetail, showErrorDetail, message, busy) }
            }, enabled = !busy.value && !checking.value) { Text(tr("Activate", "有効化")) }
            Button({
                // Retry uses the same busy flag as Activate, so only one request runs at a time
                // from this screen.
                busy.value = true
                lifecycleScope.launch { licensedEntryVerify(licenseClient, activity, licenseAllowed, errorDetail, showErrorDetail, message, busy) }
            }, enabled = !busy.value && !checking.value) { Text(tr("Retry", "再試行")) }
        }
    }
}

/**
 * The licence's status with activation, verification, the device-info consent and the update
 * check, and the problem report form.
 */
@Composable
fun LicenseScreen(activity: MainActivity) = with(activity) {
    val status = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val errorDetail = remember { mutableStateOf("") }
    val showErrorDetail = remember { mutableStateOf(false) }
    val key = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Seeded once from the stored preference; the switch below keeps the two in step.
    val consent = remember { mutableStateOf(licenseClient.hasDeviceInfoConsent) }
    // The default UpdateInfo means "not checked", so no update text appears until a check returns.
    val updateInfo = remember { mutableStateOf(FppLicenseClient.UpdateInfo()) }
    val reportTitle = remember { mutableStateOf("") }
    val reportDetails = remember { mutableStateOf("") }
    val reportSteps = remember { mutableStateOf("") }
    val reportAttachDevice = remember { mutableStateOf(false) }
    val reportResult = remember { mutableStateOf("") }
    val reportBusy = remember { mutableStateOf(false) }
    // The status is filled as soon as the screen is shown.
    LaunchedEffect(Unit) { verifyLicense(licenseClient, status, message, errorDetail, showErrorDetail) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(8.dp)) {
        Button({ screen.value = "menu" }) { Text(tr("Back", "戻る")) }
        Text(tr("Status: ", "状態：") + status.value)
        Text(message.value)
        DetailToggle(activity, errorDetail.value, showErrorDetail)
        TextSetting(tr("Licence key", "ライセンスキー"), key)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({
                busy.value = true
                lifecycleScope.launch { activateLicense(licenseClient, key, status, message, errorDetail, showErrorDetail, busy) }
            }, enabled = !busy.value) { Text(tr("Activate", "有効化")) }
            Button({
                busy.value = true
                lifecycleScope.launch { verifyLicense(licenseClient, activity, status, message, errorDetail, showErrorDetail, busy) }
            }, enabled = !busy.value) { Text(tr("Verify", "確認")) }
        }
        // The state and the preference are written together, so the next activate or verify
        // request includes the device information.
        SwitchSetting(tr("Send device information", "端末情報を送信する"), consent.value) { consent.value = it; licenseClient.hasDeviceInfoConsent = it }
        Button({ lifecycleScope.launch { licenseUpdateCheck(licenseClient, licenseAllowed, updateInfo) } }) { Text(tr("Check for update", "更新を確認")) }
        val info = updateInfo.value
        // Data-class equality: any non-default field shows text. An error comes first; for
        // example, available false with version "2.0" shows "Up to date (latest 2.0)".
        if (info != FppLicenseClient.UpdateInfo()) Text(when {
            info.error.isNotEmpty() -> info.error
            info.available -> tr("Version ${info.version} is available: ${info.url}", "バージョン${info.version}があります：${info.url}")
            else -> tr("Up to date (latest ${info.version})", "最新です（最新版 ${info.version}）")
        })

        Text(tr("Report a problem", "問題を報告"), style = MaterialTheme.typography.titleMedium)
        TextSetting(tr("Title", "件名"), reportTitle)
        TextSetting(tr("What happened", "内容"), reportDetails)
        TextSetting(tr("Steps to reproduce", "再現手順"), reportSteps)
        SwitchSetting(tr("Attach device information", "端末情報を添付"), reportAttachDevice.value) { reportAttachDevice.value = it }
        Button({
            // reportBusy is separate from busy, so a report can be sent while a licence request is
            // in flight.
            reportBusy.value = true
            lifecycleScope.launch { submitReport(licenseClient, reportTitle, reportDetails, reportSteps, reportAttachDevice, activity, reportResult, reportBusy) }
        }, enabled = !reportBusy.value) { Text(tr("Send", "送信")) }
        Text(reportResult.value)
    }
}
