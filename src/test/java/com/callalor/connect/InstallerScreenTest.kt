/*
 * Composes InstallerScreen with its two view models and drives it under Robolectric. It covers the
 * fingerprint and manifest display, address rejection, the privacy link with no browser, a full
 * install attempt against the HTTPS and Fire TV servers the test run provides, and logout. The
 * install test records the InstallerUiState values it collects so it can check the order of the
 * phases. New InstallerViewModel instances are built to read back the saved address. Tests that
 * depend on network results wait on text with long timeouts.
 */
package com.callalor.connect

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The installer behind the gate, composed as MainActivity's authorized branch joins it. */
@RunWith(RobolectricTestRunner::class)
class InstallerScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var installer: InstallerViewModel
    private lateinit var access: AccessViewModel
    private val installButton = "INSTALLER ET ACTIVER LES MISES À JOUR"
    private val dialogTitle = "Mettre à jour Horizon Libre ?"

    @Before
    fun composeInstaller() {
        // The view models are captured inside composition so the tests can call them and read
        // their state directly. The screen's callbacks go straight to their methods.
        compose.setContent {
            installer = viewModel()
            access = viewModel()
            val installerState by installer.uiState.collectAsState()
            val accessState by access.uiState.collectAsState()
            InstallerScreen(
                state = installerState,
                accessState = accessState,
                onIpChanged = installer::updateIp,
                onConfirmInstall = installer::startInstallation,
                onReset = installer::reset,
                onChangeCode = access::logout,
            )
        }
    }

    /** The stand-in's manifest has been read: its version, not the built-in 32.98, is shown. */
    private fun waitForManifest() = compose.waitForText("la version officielle 33.10")

    @Test
    fun showsKeyFingerprintAndTheManifestVersionAndSize() {
        // A fingerprint is sixteen upper-case hex pairs separated by colons, and the wait allows
        // up to 20 seconds for it to appear.
        compose.waitUntil(20_000) { compose.screenTexts().any { it.matches(Regex("([0-9A-F]{2}:){15}[0-9A-F]{2}")) } }
        waitForManifest()
        // The size is rendered with a decimal comma and the Mo unit.
        compose.onNodeWithText("33.10").assertExists()
        compose.onNodeWithText("11,0 Mo").assertExists()
    }

    @Test
    fun badAddressIsRefusedAndNotRemembered() {
        compose.onNodeWithText("IP de la Fire TV").performTextInput("10.0.0.255 x")
        assertEquals("10.0.0.255", installer.uiState.value.ipAddress)
        compose.onNodeWithText(installButton).assertIsNotEnabled()

        // Forcing the start anyway shows the address error. A fresh view model reads back an empty
        // address, so the refused one was never saved.
        compose.runOnIdle { installer.startInstallation() }
        compose.onNodeWithText("Adresse IPv4 incorrecte").assertExists()
        assertEquals("", InstallerViewModel(installer.getApplication()).uiState.value.ipAddress)
    }

    @Test
    fun privacyLinkWithNoBrowserKeepsTheInstaller() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        compose.onNodeWithText("Politique de confidentialité").performScrollTo().performClick()
        compose.onNodeWithText(installButton).assertExists()
    }

    @Test
    fun installRunsUntilTheSignatureCheckRefusesTheApk() {
        // The Fire TV address comes from the firetv.address system property. checkNotNull fails
        // the test at once with a message when the property is missing.
        val fireTv = checkNotNull(System.getProperty("firetv.address")) { "firetv.address: the Fire TV stand-in" }
        // The stand-in's link must exist, or the address would leave by the default route.
        val localAddresses = Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }.map { it.hostAddress }
        // Prefixes are compared as text up to the last dot, and the Fire TV's own address is
        // excluded from the match.
        check(localAddresses.any { it != fireTv && it.substringBeforeLast('.') == fireTv.substringBeforeLast('.') })
        waitForManifest()

        compose.onNodeWithText("IP de la Fire TV").performTextInput(fireTv)
        compose.onNodeWithText(installButton).performScrollTo().performClick()
        // Cancelling the dialog must close it and leave the installer idle.
        compose.onNodeWithText("Annuler").performClick()
        compose.onNodeWithText(dialogTitle).assertDoesNotExist()
        assertEquals(InstallPhase.IDLE, installer.uiState.value.phase)

        val seen = Collections.synchronizedList(mutableListOf<InstallerUiState>())
        // Records the states collected from the flow, so the phase order can be checked after the
        // run.
        val watcher = CoroutineScope(Dispatchers.Unconfined)
        watcher.launch { installer.uiState.collect { seen += it } }
        compose.onNodeWithText(installButton).performScrollTo().performClick()
        compose.onNodeWithText("Télécharger et installer").performClick()
        // The failure label shows step 3 of 7 when the signature check refuses the APK. The wait
        // allows 60 seconds for the download.
        compose.waitForText("ÉCHEC · ÉTAPE 3/7", 60_000)
        watcher.cancel()

        // distinct keeps the first appearance of each phase, so the first four must be IDLE,
        // CONNECTING, DOWNLOADING and VERIFYING. Also required: at least one progress value
        // strictly inside the download, and no ADB authorisation phase.
        val phases = seen.map { it.phase }.distinct()
        assertEquals(listOf(InstallPhase.IDLE, InstallPhase.CONNECTING, InstallPhase.DOWNLOADING, InstallPhase.VERIFYING), phases.take(4))
        assertTrue(seen.any { it.phase == InstallPhase.DOWNLOADING && it.progress in 0.01f..0.99f })
        assertFalse(InstallPhase.AUTHORIZING_ADB in phases)
        // failedPhase keeps the step where the run stopped while phase shows ERROR. The address is
        // saved even though the install failed.
        assertEquals(InstallPhase.VERIFYING, installer.uiState.value.failedPhase)
        assertEquals(InstallPhase.ERROR, installer.uiState.value.phase)
        compose.onNodeWithText("Intégrité du fichier non conforme").assertExists()
        assertEquals(fireTv, InstallerViewModel(installer.getApplication()).uiState.value.ipAddress)

        // From ERROR, retry opens the confirmation dialog again instead of starting straight away.
        compose.onNodeWithText("RÉESSAYER").performScrollTo().performClick()
        compose.onNodeWithText(dialogTitle).assertExists()
    }

    @Test
    fun changingTheAccessCodeLogsOut() {
        // The logout message is set asynchronously, so the test waits for it before checking that
        // the phase is LOCKED.
        compose.onNodeWithText("Changer de code d’accès").performScrollTo().performClick()
        compose.waitUntil(5_000) { access.uiState.value.message == "Accès déconnecté. Saisissez le code client pour continuer." }
        assertEquals(AccessPhase.LOCKED, access.uiState.value.phase)
    }
}
