/*
 * Rechecks the license without a key and passes the result to the shared entry handler. Busy is
 * cleared only after that handler has updated the allowed, error and message states.
 */
package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableState

internal suspend fun licensedEntryVerify(
    client: FppLicenseClient,
    activity: MainActivity,
    allowed: MutableState<Boolean>,
    errorDetail: MutableState<String>,
    showErrorDetail: MutableState<Boolean>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    val result = client.verify()
    client.applyLicensedEntryResult(activity, allowed, errorDetail, showErrorDetail, message, result)
    busy.value = false
}
