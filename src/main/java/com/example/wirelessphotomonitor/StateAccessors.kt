/*
 * Plain setters: each writes one value into the MutableState it is given, covering the licence
 * screen's status, message, error detail and the flag that shows that detail.
 */
package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableState

// Setters of the licence screen states that verifyLicense takes.

fun setLicenseStatus(licenseStatus: MutableState<String>, value: String) { licenseStatus.value = value }
fun setLicenseMessage(licenseMessage: MutableState<String>, value: String) { licenseMessage.value = value }
fun setLicenseErrorDetail(licenseErrorDetail: MutableState<String>, value: String) { licenseErrorDetail.value = value }
fun setLicenseShowErrorDetail(licenseShowErrorDetail: MutableState<Boolean>, value: Boolean) { licenseShowErrorDetail.value = value }
