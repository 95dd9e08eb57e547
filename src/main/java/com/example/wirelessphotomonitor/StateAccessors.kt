package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Getters and setters of the screen states that the app's actions and trackers take.

fun getGallerySelection(gallerySelection: MutableState<Set<String>>) = gallerySelection.value
fun setGallerySelection(gallerySelection: MutableState<Set<String>>, value: Set<String>) { gallerySelection.value = value }
fun getStripVisible(stripVisible: MutableState<Boolean>) = stripVisible.value
fun setStripVisible(stripVisible: MutableState<Boolean>, value: Boolean) { stripVisible.value = value }
fun getStripActivity(stripActivity: MutableIntState) = stripActivity.intValue
fun setStripActivity(stripActivity: MutableIntState, value: Int) { stripActivity.intValue = value }
fun getControls(controls: MutableState<Boolean>) = controls.value
fun setControls(controls: MutableState<Boolean>, value: Boolean) { controls.value = value }
fun getGallery(gallery: MutableState<Boolean>) = gallery.value
fun setGallery(gallery: MutableState<Boolean>, value: Boolean) { gallery.value = value }
fun getInteractionTick(interactionTick: MutableIntState) = interactionTick.intValue
fun setInteractionTick(interactionTick: MutableIntState, value: Int) { interactionTick.intValue = value }
fun getFolderBrowser(folderBrowser: MutableState<Boolean>) = folderBrowser.value
fun getStripHideDelay(stripHideDelay: MutableIntState) = stripHideDelay.intValue
fun getThumbnailScrolling(thumbnailScrolling: MutableState<Boolean>) = thumbnailScrolling.value
fun getPhotoInfoMode(photoInfoMode: MutableIntState) = photoInfoMode.intValue
fun setLicenseStatus(licenseStatus: MutableState<String>, value: String) { licenseStatus.value = value }
fun setLicenseMessage(licenseMessage: MutableState<String>, value: String) { licenseMessage.value = value }
fun setLicenseErrorDetail(licenseErrorDetail: MutableState<String>, value: String) { licenseErrorDetail.value = value }
fun setLicenseShowErrorDetail(licenseShowErrorDetail: MutableState<Boolean>, value: Boolean) { licenseShowErrorDetail.value = value }
