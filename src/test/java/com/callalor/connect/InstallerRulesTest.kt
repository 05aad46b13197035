/*
 * Unit checks of the installer's pure rules: which Fire TV addresses are accepted, which download
 * URLs and redirects pass, the official APK identity, the appops output parser, the final phase
 * and download error, and when the install confirmation is offered.
 */
package com.callalor.connect

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class InstallerRulesTest {
    @Test
    fun onlyPrivateAndLinkLocalIpv4Pass() {
        // Private and link-local addresses pass, including both ends of the 172.16 to 172.31
        // range, and surrounding spaces are trimmed.
        listOf("10.0.0.1", "172.16.0.1", "172.31.255.254", "192.168.1.25", "169.254.1.1", " 10.1.2.3 ").forEach {
            assertTrue(it, Ipv4Validator.isValid(it))
        }
        listOf("8.8.8.8", "172.32.0.1", "169.254.0.1", "10.0.0.255", "10.0.0.01", "10.0.0", "10.0.0.1.2", "10.0.0.256", "10.0..1")
            .forEach { assertFalse(it, Ipv4Validator.isValid(it)) }
    }

    @Test
    fun downloadPolicyAllowsOnlyTheExactHttpsAddresses() {
        // The host is lower-cased before comparison and the normalised URL is returned. The APK
        // may also come from the second host under /apk/.
        assertEquals("https://apk.installer.example/updates.json",
            DownloadUrlPolicy.requireAllowed("https://APK.installer.example/updates.json", DownloadResource.MANIFEST))
        assertTrue(DownloadUrlPolicy.isAllowed("https://installer.example/apk/installer_callalor.apk", DownloadResource.APK))
        // Each variant differs from an allowed address in a single detail: scheme, explicit port,
        // user info, query, fragment, host, trailing slash, the path of the other resource, or no
        // host at all.
        listOf(
            "http://apk.installer.example/installer_callalor.apk",
            "https://apk.installer.example:443/installer_callalor.apk",
            "https://user@apk.installer.example/installer_callalor.apk",
            "https://apk.installer.example/installer_callalor.apk?v=2",
            "https://apk.installer.example/installer_callalor.apk#top",
            "https://evil.example/installer_callalor.apk",
            "https://apk.installer.example/installer_callalor.apk/",
            "https://apk.installer.example/updates.json",
            "/installer_callalor.apk",
        ).forEach { assertFalse(it, DownloadUrlPolicy.isAllowed(it, DownloadResource.APK)) }
    }

    @Test
    fun redirectsAreResolvedAndCheckedAgain() {
        val current = "https://apk.installer.example/installer_callalor.apk"
        // The redirect target is resolved against the current URL and then checked again for the
        // same resource. A scheme-relative target takes the current https scheme.
        assertEquals("https://installer.example/apk/installer_callalor.apk",
            DownloadUrlPolicy.resolveRedirect(current, "https://installer.example/apk/installer_callalor.apk", DownloadResource.APK))
        assertEquals("https://apk.installer.example/installer_callalor.apk",
            DownloadUrlPolicy.resolveRedirect("https://installer.example/apk/installer_callalor.apk", "//apk.installer.example/installer_callalor.apk", DownloadResource.APK))
        // A relative path that resolves to an address off the list throws SecurityException. So do
        // a blank target and a starting URL that is not itself allowed.
        assertThrows(SecurityException::class.java) {
            DownloadUrlPolicy.resolveRedirect(current, "/apk/installer_callalor.apk", DownloadResource.APK)
        }
        assertThrows(SecurityException::class.java) { DownloadUrlPolicy.resolveRedirect(current, " ", DownloadResource.APK) }
        assertThrows(SecurityException::class.java) {
            DownloadUrlPolicy.resolveRedirect("https://evil.example/x.apk", "https://installer.example/apk/installer_callalor.apk", DownloadResource.APK)
        }
    }

    @Test
    fun officialIdentityNeedsThePackageAndExactlyTheOfficialSigner() {
        val official = OfficialApkIdentity.SIGNER_CERTIFICATE_SHA256
        // The signer digest is compared after trimming and without regard to case, and an entry
        // that is not a digest does not spoil the match. A second 64-digit digest next to the
        // official one fails, as does an empty list or another package.
        assertTrue(OfficialApkIdentity.matches(OfficialApkIdentity.PACKAGE_NAME, listOf(" ${official.uppercase()} ", "not-a-digest")))
        assertFalse(OfficialApkIdentity.matches("com.example.other", listOf(official)))
        assertFalse(OfficialApkIdentity.matches(OfficialApkIdentity.PACKAGE_NAME, listOf(official, "0".repeat(64))))
        assertFalse(OfficialApkIdentity.matches(OfficialApkIdentity.PACKAGE_NAME, emptyList()))
    }

    @Test
    fun appOpsOutputMustAllowInstallsOnTheSameLine() {
        // Both the upper-case op name and the android: form are accepted, with allow or ALLOWED,
        // but only when that value is on the op's own line.
        assertTrue(appOpsAllowsInstall("Uid mode: REQUEST_INSTALL_PACKAGES: allow"))
        assertTrue(appOpsAllowsInstall("android:request_install_packages: mode=ALLOWED"))
        assertFalse(appOpsAllowsInstall("REQUEST_INSTALL_PACKAGES: deny"))
        assertFalse(appOpsAllowsInstall("REQUEST_INSTALL_PACKAGES: default\nCAMERA: allow"))
    }

    @Test
    fun completionAndDownloadFailureAreChosen() {
        // A null message means plain success. Any message turns the final phase into WARNING.
        assertEquals(InstallPhase.SUCCESS, completionPhase(null))
        assertEquals(InstallPhase.WARNING, completionPhase("Autorisation non confirmée"))

        // When an integrity exception is given, it is returned unchanged in place of the network
        // error. Otherwise the network error becomes the cause of a new IOException.
        val integrity = ApkIntegrityException("signature")
        assertSame(integrity, finalDownloadFailure(IOException("HTTP 500"), integrity))
        val network = IOException("HTTP 500")
        val failure = finalDownloadFailure(network, null)
        assertTrue(failure is IOException)
        assertSame(network, failure.cause)
    }

    @Test
    fun confirmationIsAskedOnlyWhenIdleOrFailedWithAValidAddress() {
        // Confirmation is offered from IDLE or ERROR only when nothing is running and the address
        // is valid. Busy, successful or warned states skip it.
        assertTrue(requiresInstallConfirmation(InstallPhase.IDLE, isBusy = false, hasValidLocalIpv4 = true))
        assertTrue(requiresInstallConfirmation(InstallPhase.ERROR, isBusy = false, hasValidLocalIpv4 = true))
        assertFalse(requiresInstallConfirmation(InstallPhase.IDLE, isBusy = false, hasValidLocalIpv4 = false))
        assertFalse(requiresInstallConfirmation(InstallPhase.DOWNLOADING, isBusy = true, hasValidLocalIpv4 = true))
        assertFalse(requiresInstallConfirmation(InstallPhase.SUCCESS, isBusy = false, hasValidLocalIpv4 = true))
        assertFalse(requiresInstallConfirmation(InstallPhase.WARNING, isBusy = false, hasValidLocalIpv4 = true))
    }
}
