/*
 * Loads a photo bitmap by passing all three arguments to the activity's cachedBitmap, and may
 * return null.
 */
package com.example.wirelessphotomonitor

import android.graphics.Bitmap

import java.io.File

internal fun photoImageBitmapLoader(activity: MainActivity, file: File, requested: Int, rotationRevision: Int): Bitmap? = activity.cachedBitmap(
    file, requested, rotationRevision
)
