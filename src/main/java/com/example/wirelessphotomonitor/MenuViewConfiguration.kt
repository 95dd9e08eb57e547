/*
 * Wraps the given view configuration and changes only the long-press timeout, to 800 ms.
 */
package com.example.wirelessphotomonitor

import androidx.compose.ui.platform.ViewConfiguration

internal class MenuViewConfiguration(configuration: ViewConfiguration) : ViewConfiguration by configuration {
    override val longPressTimeoutMillis: Long = 800L
}
