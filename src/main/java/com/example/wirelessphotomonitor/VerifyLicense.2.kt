package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableState

internal suspend fun verifyLicense(
    client: FppLicenseClient,
    activity: MainActivity,
    licenseStatus: MutableState<String>,
    licenseMessage: MutableState<String>,
    licenseErrorDetail: MutableState<String>,
    licenseShowErrorDetail: MutableState<Boolean>,
    licenseBusy: MutableState<Boolean>
) {
    val result = client.verify()

    licenseStatus.value = result.status
    licenseMessage.value = result.detail
    licenseErrorDetail.value = result.technicalDetail
    licenseShowErrorDetail.value = false
    licenseBusy.value = false

    // The app locks only when online verification fails and no valid offline lease remains to
    // cover it.
    val shouldLock =
        !result.successful &&
            !client.hasValidOfflineLease()

    if (shouldLock) {
        // Recreating the activity rebuilds the screen in its locked state. The license fields are
        // set before this, so the updates are not lost.
        activity.recreate()
    }
}
