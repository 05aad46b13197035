package com.callalor.connect

import java.io.IOException

/**
 * Indique si la sortie AppOps autorise REQUEST_INSTALL_PACKAGES.
 */
fun appOpsAllowsInstall(output: String): Boolean {
    // The op name and allow or allowed must share one line; case is ignored.
    val value = Regex(
        "(?im)(REQUEST_INSTALL_PACKAGES|android:request_install_packages)[^\\r\\n]*\\ballow(?:ed)?\\b"
    )
    return value.containsMatchIn(output)
}

/**
 * Succès sans échec d’autorisation de mise à jour, avertissement sinon.
 */
fun completionPhase(updateAuthorizationFailure: String?): InstallPhase {
    return if (updateAuthorizationFailure == null) {
        InstallPhase.SUCCESS
    } else {
        InstallPhase.WARNING
    }
}

/**
 * An integrity error wins; otherwise the last error becomes the IOException's cause.
 */
fun finalDownloadFailure(
    lastError: Throwable?,
    integrityError: ApkIntegrityException?
): Throwable = integrityError ?: IOException(
    "Les serveurs de téléchargement ne répondent pas.",
    lastError
)
