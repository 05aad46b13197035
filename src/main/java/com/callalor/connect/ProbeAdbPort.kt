/*
 * Calls the blocking port probe directly, without switching dispatcher.
 */
package com.callalor.connect

internal suspend fun InstallerViewModel.probeAdbPortInBackground(ip: String) {
    probeAdbPort(ip)
}
