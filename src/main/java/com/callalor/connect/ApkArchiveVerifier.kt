/*
 * Checks a downloaded APK before installation. It parses the archive with PackageManager, hashes
 * each signing certificate with SHA-256 and asks OfficialApkIdentity whether the package name and
 * digests match. Every failure throws ApkIntegrityException with a French message for the user, so
 * installation should go ahead only when verifyOfficial returns normally.
 */
package com.callalor.connect

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest

object ApkArchiveVerifier {
    fun verifyOfficial(context: Context, apk: File) {
        val packageManager = context.packageManager
        // Android 9 (P) and later use signing certificates, and older versions use the deprecated
        // signatures field. A null result means the file could not be parsed as an APK.
        val archiveInfo = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageArchiveInfo(
                apk.absolutePath,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)
        }) ?: throw ApkIntegrityException(
            "Le fichier téléchargé n’est pas un APK Android valide. Aucun fichier n’a été installé."
        )

        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Missing signing info becomes an empty list, which is still passed to matches.
            archiveInfo.signingInfo?.apkContentsSigners?.toList().orEmpty()
        } else {
            @Suppress("DEPRECATION")
            archiveInfo.signatures?.toList().orEmpty()
        }
        // Each digest is 64 lowercase hex characters. Masking with 0xFF turns a byte of -1 into
        // "ff" instead of a sign-extended value.
        val digests = signers.map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
        }

        if (!OfficialApkIdentity.matches(archiveInfo.packageName, digests)) {
            throw ApkIntegrityException(
                "Le package ou la signature de l’APK ne correspond pas à l’application officielle. " +
                    "Aucun fichier n’a été installé."
            )
        }
    }
}
