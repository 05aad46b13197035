/*
 * Names the two kinds of file the app downloads: a manifest and an APK.
 */
package com.callalor.connect

enum class DownloadResource { MANIFEST, APK }
