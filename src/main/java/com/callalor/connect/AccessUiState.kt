/*
 * Immutable snapshot of the access screen. The defaults describe the first check, and isBusy and
 * isAuthorized are derived from phase alone, each covering two phases.
 */
package com.callalor.connect

data class AccessUiState(
    val phase: AccessPhase = AccessPhase.CHECKING,
    val codeInput: String = "",
    val message: String = "Vérification sécurisée de votre accès…",
    val expiresAtEpochMs: Long? = null
) {
    val isBusy: Boolean get() = phase == AccessPhase.CHECKING || phase == AccessPhase.ACTIVATING
    val isAuthorized: Boolean get() = phase == AccessPhase.AUTHORIZED || phase == AccessPhase.AUTHORIZED_OFFLINE
}
