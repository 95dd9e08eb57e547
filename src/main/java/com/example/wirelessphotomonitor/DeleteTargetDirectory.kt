/*
 * Turns a false result from the store's deletion into an IllegalStateException.
 */
package com.example.wirelessphotomonitor

import java.io.File

suspend fun deleteTargetDirectory(activity: MainActivity, target: File) {
    check(activity.store.deleteManagedDirectory(target)) {
        "Deletion was not completed"
    }
}
