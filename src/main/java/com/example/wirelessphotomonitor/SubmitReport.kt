/*
 * Trims the report's title, details and steps and submits them with the attach-device choice. It
 * then writes a localized outcome line into reportResult. Only a "received" status clears the
 * input fields; the busy flag is cleared afterward.
 */
package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableState

internal suspend fun submitReport(
    client: FppLicenseClient,
    reportTitle: MutableState<String>,
    reportDetails: MutableState<String>,
    reportSteps: MutableState<String>,
    reportAttachDevice: MutableState<Boolean>,
    activity: MainActivity,
    reportResult: MutableState<String>,
    reportBusy: MutableState<Boolean>
) {
    val title = reportTitle.value.trim()
    val details = reportDetails.value.trim()
    val steps = reportSteps.value.trim()

    val result = client.submitReport(
        title,
        details,
        steps,
        reportAttachDevice.value
    )

    reportResult.value =
        if (result.status == "received") {
            activity.tr(
                "Report received: ${result.detail}",
                "報告を受け付けました：${result.detail}"
            )
        } else {
            activity.tr(
                "Unable to send: ${result.detail}",
                "送信できませんでした：${result.detail}"
            )
        }

    // Fields are kept when the report is not received.
    if (result.status == "received") {
        reportTitle.value = ""
        reportDetails.value = ""
        reportSteps.value = ""
    }

    reportBusy.value = false
}
