/*
 * Decides when the installer must ask for the user's consent, and holds French instructions for
 * revoking the unknown-apps install permission on Fire OS and on Android.
 */
package com.callalor.connect

/**
 * True for IDLE or ERROR with a valid IPv4 and no busy phase, so a retry after an error asks
 * again; SUCCESS and WARNING never ask.
 */
internal fun requiresInstallConfirmation(
    phase: InstallPhase,
    isBusy: Boolean,
    hasValidLocalIpv4: Boolean,
): Boolean = !isBusy && hasValidLocalIpv4 && phase != InstallPhase.SUCCESS && phase != InstallPhase.WARNING

internal const val FIRE_OS_REVOCATION_PATH =
    "Paramètres › Ma Fire TV › Options pour les développeurs › " +
        "Installer applis inconnues › Lanceur Horizon › Désactivé. " +
        "Désactivez aussi Débogage ADB après l’installation."

internal const val ANDROID_REVOCATION_PATH =
    "Paramètres › Applications › Accès spécial › Installer des applis inconnues › " +
        "Lanceur Horizon › Ne pas autoriser."
