/*
 * Immutable installer screen state. Its defaults describe the idle screen before an IPv4 address
 * is entered, and isBusy is derived from the current phase.
 */
package com.callalor.connect

data class InstallerUiState(
    val ipAddress: String = "",
    val phase: InstallPhase = InstallPhase.IDLE,
    val progress: Float = 0f,
    val title: String = "Prêt pour votre Fire TV",
    val message: String = "Saisissez l’adresse IPv4 de la Fire TV pour commencer.",
    val fingerprint: String = "Préparation de la clé sécurisée…",
    val availableVersion: String = "32.98",
    val availableSize: Long = 163466575L,
    val failedPhase: InstallPhase? = null,
) {
    /**
     * True only for the in-progress phases; IDLE, SUCCESS, WARNING and ERROR give false. The set
     * is rebuilt on every read.
     */
    val isBusy: Boolean
        get() =
            phase in
                setOf(
                    InstallPhase.CONNECTING,
                    InstallPhase.DOWNLOADING,
                    InstallPhase.VERIFYING,
                    InstallPhase.AUTHORIZING_ADB,
                    InstallPhase.TRANSFERRING,
                    InstallPhase.INSTALLING,
                    InstallPhase.AUTHORIZING_UPDATES,
                )
}
