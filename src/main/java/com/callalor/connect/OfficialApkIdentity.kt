package com.callalor.connect

object OfficialApkIdentity {
    const val PACKAGE_NAME = "com.callalor.tv.erictvinstaller"

    const val SIGNER_CERTIFICATE_SHA256 =
        "21de7da737890124e53058585bd14e53fa7f7ffb49d278b6a1f3f41ee99db2ce"

    // True only when the package matches and the well-formed signer digests are exactly the official one.
    fun matches(packageName: String?, signerCertificateDigests: Collection<String>): Boolean {
        if (packageName != PACKAGE_NAME) return false

        val normalizedDigests = signerCertificateDigests
            .map { digest -> digest.trim().lowercase() }
            .filter { digest -> Regex("[0-9a-f]{64}").matches(digest) }
            .toSet()

        // Set equality means an extra well-formed digest, or none at all, fails. Malformed entries
        // are dropped rather than failing the check.
        return normalizedDigests == setOf(SIGNER_CERTIFICATE_SHA256)
    }
}
