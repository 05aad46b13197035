/*
 * Downloads and verifies the current update and rewrites the UI state as DOWNLOADING on each
 * progress call, for example 0.5 becomes "50 %" plus the version name.
 */
package com.callalor.connect

import kotlinx.coroutines.flow.update

private suspend fun InstallerViewModel.downloadApk() = downloadAndVerify(updateInfo) { progress ->
    _uiState.update {
        it.copy(
            phase = InstallPhase.DOWNLOADING,
            progress = progress,
            title = "Téléchargement sécurisé",
            message = "${(progress * 100).toInt()} % · Eric Évasion ${updateInfo.versionName}"
        )
    }
}
