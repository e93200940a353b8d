package com.aldevel.store

/**
 * Update config. The version number (versionCode/versionName) is read from the JSON manifest
 * on the server.
 */
object AppUpdate {
    /**
     * Primary manifest; the fallback URL is tried only after this request fails.
     */
    const val VERSION_JSON_URL = "https://downloads.example/store/app.json"
    const val VERSION_JSON_URL_FALLBACK = "http://mirror.downloads.example/store/app.json"
    const val APK_URL = "https://downloads.example/store/app.apk"
    const val APK_URL_FALLBACK = "http://mirror.downloads.example/store/app.apk"
}
