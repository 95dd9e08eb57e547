/*
 * Runs a license check and copies its status, message and technical detail into UI state, hiding
 * the error detail.
 */
package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableState

internal suspend fun verifyLicense(client: FppLicenseClient, licenseStatus: MutableState<String>, licenseMessage: MutableState<String>, licenseErrorDetail: MutableState<String>, licenseShowErrorDetail: MutableState<Boolean>) {
    // The check runs only for a registered client with device-info consent; otherwise the state is
    // left unchanged.
    if (client.isRegistered() && client.hasDeviceInfoConsent) {
        val result = client.verify()
        setLicenseStatus(licenseStatus, result.status)
        setLicenseMessage(licenseMessage, result.detail)
        setLicenseErrorDetail(licenseErrorDetail, result.technicalDetail)
        setLicenseShowErrorDetail(licenseShowErrorDetail, false)
    }
}

/**
 * This variant always verifies and clears the busy flag. It recreates the activity when
 * verification fails and no valid offline lease exists.
 */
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

    // A failed check with a valid offline lease keeps the current screen.
    val shouldLock =
        !result.successful &&
            !client.hasValidOfflineLease()

    if (shouldLock) {
        activity.recreate()
    }
}
