package com.aldevel.store

import java.io.File

/** What ApkUpdater.update ended with; the activities turn it into a toast or a dialog. */
sealed class UpdateOutcome {
    data class UpToDate(val versionName: String) : UpdateOutcome()
    data class InstalledStarted(val versionName: String) : UpdateOutcome()
    data class NeedPermission(val apk: File) : UpdateOutcome()
    data class Failed(val message: String) : UpdateOutcome()
}
