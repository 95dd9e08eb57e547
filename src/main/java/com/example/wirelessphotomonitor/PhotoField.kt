package com.example.wirelessphotomonitor

/**
 * One field of a photo's information: its key in PhotoMetadata.read's map, its labels, its group
 * (a key of PhotoMetadata.groups) and the EXIF tag it is read from, or null for file facts.
 */
data class PhotoField(val key: String, val japanese: String, val english: String, val group: String, val tag: String? = null)
