package com.example.wirelessphotomonitor

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun androidx.compose.runtime.ProduceStateScope<Map<String, String>>.
    loadAllDetails(file: File) {
    // readAllDetails runs on the IO dispatcher; the produced value changes only once it returns.
    value = withContext(Dispatchers.IO) { readAllDetails(file) }
}
