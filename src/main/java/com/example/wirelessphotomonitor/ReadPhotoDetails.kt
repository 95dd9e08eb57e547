/*
 * Reads a photo's metadata map, passing zero for both extra arguments.
 */
package com.example.wirelessphotomonitor

import java.io.File

suspend fun readPhotoDetails(file: File): Map<String, String> = PhotoMetadata.read(file, 0, 0)
