package com.example.wirelessphotomonitor

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun androidx.compose.runtime.ProduceStateScope<Map<String, String>>.
    loadAllDetails(file: File) {
    // readPhotoDetails runs on the IO dispatcher; the produced value changes only once it returns.
    value = withContext(Dispatchers.IO) { readPhotoDetails(file) }
}
