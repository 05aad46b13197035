/*
 * SecurityException for a downloaded APK whose package or signature checks fail.
 */
package com.callalor.connect

class ApkIntegrityException(message: String) : SecurityException(message)
