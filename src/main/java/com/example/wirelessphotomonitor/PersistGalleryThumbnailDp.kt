package com.example.wirelessphotomonitor

import kotlinx.coroutines.delay

/**
 * Persists the gallery thumbnail size after a short delay.
 */
internal suspend fun persistGalleryThumbnailDp(
    viewerPrefs: android.content.SharedPreferences,
    galleryThumbnailDp: androidx.compose.runtime.MutableFloatState,
) {
    // If the caller is cancelled during this 400 ms wait, nothing is written.
    delay(400)
    viewerPrefs.edit().putFloat("gallery_thumbnail_dp", galleryThumbnailDp.floatValue).apply()
}
