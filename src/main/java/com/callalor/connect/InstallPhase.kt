/*
 * Installer flow stages, followed by the end states SUCCESS, WARNING and ERROR.
 */
package com.callalor.connect

enum class InstallPhase {
    IDLE,
    CONNECTING,
    DOWNLOADING,
    VERIFYING,
    AUTHORIZING_ADB,
    TRANSFERRING,
    INSTALLING,
    AUTHORIZING_UPDATES,
    SUCCESS,
    WARNING,
    ERROR
}
