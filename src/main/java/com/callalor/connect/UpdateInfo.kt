package com.callalor.connect

/**
 * The official APK described by the update manifest, or the built-in fallback.
 */
data class UpdateInfo(
    val versionName: String,
    val versionCode: Long,
    val size: Long,
    val sha256: String,
    val urls: List<String>,
)
