/*
 * Downloads a listed APK over HTTPS, checks it, installs it on a Fire TV over ADB and then grants
 * that package the right to install its own updates. The init block prepares the ADB key pair, its
 * fingerprint and the update manifest. startInstallation validates the IPv4 address and launches
 * runInstallation, which goes through CONNECTING, DOWNLOADING, VERIFYING and AUTHORIZING_ADB, then
 * TRANSFERRING, INSTALLING and AUTHORIZING_UPDATES. Every step writes phase, progress, title and
 * message into the single _uiState flow. Any thrown failure is turned by explain into the ERROR
 * state, and the interrupted step is kept in failedPhase.
 */
package com.callalor.connect

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dadb.AdbAuthException
import dadb.AdbConnectException
import dadb.AdbConnectionClosedException
import dadb.AdbException
import dadb.AdbKeyPair
import dadb.AdbTimeoutException
import dadb.Dadb
import dadb.SyncResult
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Buffer
import okio.ForwardingSource
import okio.Source
import okio.source
import org.json.JSONObject

class InstallerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds only the last address that passed validation (saved in startInstallation), which
     * becomes the initial field value; an empty string when nothing is stored.
     */
    private val preferences = application.getSharedPreferences("eric_evasion_connect", Context.MODE_PRIVATE)
    /**
     * Internal so that extension functions in this module can update the state; the UI observes
     * only the read-only uiState view.
     */
    internal val _uiState = MutableStateFlow(
        InstallerUiState(
            ipAddress = preferences.getString("last_cube_ip", "") ?: "",
        ),
    )
    val uiState: StateFlow<InstallerUiState> = _uiState.asStateFlow()

    /**
     * The running installation; startInstallation refuses to launch a second one while this job is
     * active.
     */
    private var activeJob: Job? = null

    /**
     * Volatile because init writes it from an IO coroutine while runInstallation reads it on the
     * view model's own dispatcher. It holds FALLBACK_UPDATE until the manifest is loaded, or for
     * good if loading fails.
     */
    @Volatile
    internal var updateInfo: UpdateInfo = FALLBACK_UPDATE

    init {
        // Runs once per view model. The key pair is created first if missing, so that its
        // fingerprint can be shown. An installation started before this finishes still uses
        // FALLBACK_UPDATE.
        viewModelScope.launch(Dispatchers.IO) {
            val keyPairFiles = ensureKeyPairFiles()
            val fingerprint = fingerprintOf(keyPairFiles.second)
            // loadUpdateInfo never throws; any failure yields FALLBACK_UPDATE.
            updateInfo = loadUpdateInfo()
            _uiState.update {
                it.copy(
                    fingerprint = fingerprint,
                    availableVersion = updateInfo.versionName,
                    availableSize = updateInfo.size,
                )
            }
        }
    }

    fun updateIp(value: String) {
        if (_uiState.value.isBusy) return
        val digits = value.filter { it.isDigit() || it == '.' }.take(15)
        _uiState.update {
            it.copy(
                ipAddress = digits,
                phase = if (it.phase == InstallPhase.ERROR) InstallPhase.IDLE else it.phase,
                title = if (it.phase == InstallPhase.ERROR) "Prêt pour votre Fire TV" else it.title,
                message = if (it.phase == InstallPhase.ERROR) {
                    "Saisissez l’adresse IPv4 de la Fire TV pour commencer."
                } else {
                    it.message
                },
                failedPhase = if (it.phase == InstallPhase.ERROR) null else it.failedPhase,
            )
        }
    }

    fun startInstallation() {
        // Only one installation at a time; a second tap while the job runs does nothing.
        if (activeJob?.isActive == true) return
        val ip = _uiState.value.ipAddress.trim()
        // An invalid address shows an error without saving it or launching anything; since the
        // phase is not a working step, failedPhase stays null.
        if (!Ipv4Validator.isValid(ip)) {
            showError(
                "Adresse IPv4 incorrecte",
                "Sur la Fire TV : Paramètres › Réseau › sélectionnez Ethernet si elle est câblée, " +
                    "sinon le Wi-Fi connecté › État du réseau › Options avancées › Adresse IPv4. " +
                    "N’utilisez jamais la passerelle.",
            )
            return
        }
        // apply() writes asynchronously, and only validated addresses are ever saved.
        preferences.edit().putString("last_cube_ip", ip).apply()
        // Launched in viewModelScope, so clearing the view model cancels the installation; the
        // blocking work inside switches to Dispatchers.IO itself.
        activeJob = viewModelScope.launch {
            runInstallation(ip)
        }
    }

    fun reset() {
        // Ignored while busy; it keeps the typed address and fingerprint and only resets phase,
        // progress and texts.
        if (_uiState.value.isBusy) return
        _uiState.update {
            it.copy(
                phase = InstallPhase.IDLE,
                progress = 0f,
                title = "Prêt pour votre Fire TV",
                message = "Saisissez l’adresse IPv4 de la Fire TV pour commencer.",
                failedPhase = null,
            )
        }
    }

    /**
     * The order of steps matters. The TCP probe fails fast before a large download when the TV is
     * unreachable, and the file is downloaded and verified before the user is asked to authorize
     * on the TV. The keys are re-read on every run, so deleted key files are regenerated. Any
     * failure in a step ends the run through explain and showError.
     */
    private suspend fun runInstallation(ip: String) {
        try {
            val keys = withContext(Dispatchers.IO) { ensureKeyPairFiles() }
            val keyPair = withContext(Dispatchers.IO) { AdbKeyPair.read(keys.first, keys.second) }
            setStage(
                InstallPhase.CONNECTING,
                "Vérification de la Fire TV",
                "Contrôle de l’adresse IPv4 et du port ADB 5555.",
                progress = 0f,
            )
            // Throws ConnectException or SocketTimeoutException on refusal or timeout, which
            // explain maps to "not found" or "delay exceeded".
            withContext(Dispatchers.IO) { probeAdbPort(ip) }

            setStage(
                InstallPhase.DOWNLOADING,
                "Téléchargement sécurisé",
                "Récupération d’Eric Évasion ${updateInfo.versionName} depuis le serveur officiel.",
                progress = 0f,
            )
            // The callback only changes progress and keeps the DOWNLOADING texts. It is called
            // from the IO thread; MutableStateFlow.update applies each change atomically.
            // downloadAndVerify may itself switch the phase to VERIFYING.
            val apkFile = withContext(Dispatchers.IO) {
                downloadAndVerify(updateInfo) { progress ->
                    _uiState.update { state -> state.copy(progress = progress) }
                }
            }

            setStage(
                InstallPhase.VERIFYING,
                "Fichier officiel vérifié",
                "L’empreinte SHA-256, le package et la signature officielle sont conformes. " +
                    "Préparation du transfert vers la Fire TV.",
                progress = 1f,
            )

            setStage(
                InstallPhase.AUTHORIZING_ADB,
                "Autorisez la connexion sur la TV",
                "Sur la Fire TV, cochez « Toujours autoriser depuis cet ordinateur », puis " +
                    "sélectionnez « OK » ou « Autoriser ». Comparez l’empreinte si elle est demandée.",
                progress = 0f,
            )
            // Returns only a session that has already run a shell command, meaning the TV accepted
            // the key.
            val dadb = awaitAdbAuthorization(ip, keyPair)

            val installationResult = withContext(Dispatchers.IO) {
                installOnFireTv(dadb, apkFile)
            }
            // A package-manager rejection ends the run here with a readable message, and
            // self-update authorization is not attempted.
            installationResult.installFailure?.let { failure ->
                showError("Installation refusée par la Fire TV", friendlyInstallFailure(failure))
                return
            }

            // null means SUCCESS with no failed step. Any text means WARNING, with failedPhase set
            // to AUTHORIZING_UPDATES so that the UI can point at the unfinished step; the app is
            // installed in both cases.
            val updateAuthorizationFailure = installationResult.updateAuthorizationFailure
            _uiState.update {
                it.copy(
                    phase = completionPhase(updateAuthorizationFailure),
                    progress = 1f,
                    title = if (updateAuthorizationFailure == null) {
                        "Installation et mises à jour prêtes"
                    } else {
                        "Eric Évasion est installé"
                    },
                    message = if (updateAuthorizationFailure == null) {
                        "Eric Évasion peut désormais installer ses propres mises à jour. " +
                            "Vous pouvez désactiver le débogage ADB."
                    } else {
                        "L’application est bien installée. L’étape 7 reste à terminer sur la Fire TV : " +
                            "Paramètres › Installer applis inconnues › Eric Évasion › Autoriser."
                    },
                    failedPhase = if (updateAuthorizationFailure == null) {
                        null
                    } else {
                        InstallPhase.AUTHORIZING_UPDATES
                    },
                )
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancelling the coroutine is not reported to the user as an error.
            throw cancelled
        } catch (error: Throwable) {
            // showError records the phase that was active when the error was thrown as the failed
            // step.
            val (title, message) = explain(error)
            showError(title, message)
        }
    }

    /**
     * Opens a plain TCP connection to port 5555 with a 5-second timeout and closes it at once,
     * with no ADB handshake. It blocks, so it must run off the main thread.
     */
    internal fun probeAdbPort(ip: String) {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ip, ADB_PORT), AUTH_CONNECT_TIMEOUT_MS)
        }
    }

    /**
     * Tries up to 12 times, waiting 1.2 s between attempts, which is 13.2 s of waits plus the
     * connection time. While the TV shows its authorization dialog, attempts can fail with auth,
     * closed or timeout errors; these are retried. Each attempt opens a fresh session and proves
     * it works with a shell echo. Exceptions not caught below propagate at once, without further
     * attempts.
     */
    private suspend fun awaitAdbAuthorization(ip: String, keyPair: AdbKeyPair): Dadb {
        var lastRetryableFailure: AdbException? = null
        repeat(AUTH_RETRY_ATTEMPTS) { attempt ->
            var dadb: Dadb? = null
            try {
                val session = Dadb.create(
                    ip,
                    ADB_PORT,
                    keyPair,
                    AUTH_CONNECT_TIMEOUT_MS,
                    ADB_OPERATION_TIMEOUT_MS,
                    true,
                )
                // dadb points at the session only while it is unproven, so that finally closes a
                // failed session. It is cleared before return so that the returned session stays
                // open.
                dadb = session
                withContext(Dispatchers.IO) { session.shell("echo ok") }
                dadb = null
                return session
            } catch (error: AdbConnectException) {
                // Only a connection failure caused by a socket timeout is retried; any other
                // connection error is rethrown unchanged.
                if (!hasSocketTimeoutCause(error)) throw error
                lastRetryableFailure = error
            } catch (error: AdbAuthException) {
                lastRetryableFailure = error
            } catch (error: AdbConnectionClosedException) {
                lastRetryableFailure = error
            } catch (error: AdbTimeoutException) {
                lastRetryableFailure = error
            } finally {
                // A session that did not succeed is closed; close failures are ignored.
                runCatching { dadb?.close() }
            }

            // No status update or delay follows the last attempt.
            if (attempt < AUTH_RETRY_ATTEMPTS - 1) {
                setStage(
                    InstallPhase.AUTHORIZING_ADB,
                    "Reconnexion ADB automatique",
                    "Après avoir coché « Toujours autoriser » et validé « OK », patientez : " +
                        "l’application se reconnecte seule au Cube.",
                )
                delay(AUTH_RETRY_DELAY_MS)
            }
        }
        // Each attempt either returns, throws or sets lastRetryableFailure, so after all attempts
        // the last ADB error is rethrown for explain. The fallback exception is used only when no
        // attempt ran.
        throw lastRetryableFailure
            ?: AdbAuthException("La Fire TV n’a pas finalisé l’autorisation ADB.")
    }

    /**
     * Uses streaming install when the device advertises the "cmd" feature, otherwise push then pm
     * install. Self-update authorization runs only after a successful install. It runs on an IO
     * thread, so it uses setStageFromWorker, which leaves progress alone.
     */
    internal fun installOnFireTv(dadb: Dadb, apkFile: File): InstallationResult {
        val installFailure = if (dadb.supportsFeature("cmd")) {
            installStreaming(dadb, apkFile)
        } else {
            installLegacy(dadb, apkFile)
        }
        if (installFailure != null) return InstallationResult(installFailure = installFailure)

        setStageFromWorker(
            InstallPhase.AUTHORIZING_UPDATES,
            "Autorisation des mises à jour",
            "Activation directe sur la Fire TV pour qu’Eric Évasion puisse se mettre à jour seul.",
        )
        return InstallationResult(updateAuthorizationFailure = authorizeSelfUpdates(dadb))
    }

    /**
     * "package install -S <size>" reads the APK from the command's stdin, so exactly
     * apkFile.length() bytes must be written. -r replaces an existing install and -d permits a
     * version downgrade. It returns null when the output starts with "Success", otherwise the
     * output text, which may be blank.
     */
    private fun installStreaming(dadb: Dadb, apkFile: File): String? {
        // Switches to TRANSFERRING at 0 % before the first byte is sent.
        setTransferProgress(0f)
        dadb.execCmd(
            "package",
            "install",
            "-S",
            apkFile.length().toString(),
            "-r",
            "-d",
        ).use { stream ->
            trackedApkSource(apkFile).use { source ->
                stream.sink.writeAll(source)
            }
            // Flushed before reading, so all bytes reach the device; reading the source then
            // blocks until the install command ends.
            stream.sink.flush()
            setStageFromWorker(
                InstallPhase.INSTALLING,
                "Installation en cours",
                "Le transfert est terminé. La Fire TV installe maintenant Eric Évasion.",
            )
            // Switches to INSTALLING once every byte has been written, before waiting for the
            // package manager's answer.
            val output = stream.source.readString(Charsets.UTF_8).trim()
            return if (output.startsWith("Success")) null else output
        }
    }

    /**
     * Pushes the APK to /data/local/tmp, then installs it with pm install -r -d. Success needs
     * both exit code 0 and output starting with "Success". The remote copy is removed in finally
     * whether pm succeeds, fails or throws, and errors from rm are ignored.
     */
    private fun installLegacy(dadb: Dadb, apkFile: File): String? {
        setTransferProgress(0f)
        val remotePath = "/data/local/tmp/$APK_FILE_NAME"
        val pushResult = trackedApkSource(apkFile).use { source ->
            // 33188 = 0100644: regular file, rw-r--r--
            dadb.push(source, remotePath, 33188, apkFile.lastModified())
        }
        // A push failure returns its reason without running pm install.
        if (pushResult is SyncResult.Failure) return "Échec du transfert : ${pushResult.reason}"
        setStageFromWorker(
            InstallPhase.INSTALLING,
            "Installation en cours",
            "Le transfert est terminé. La Fire TV installe maintenant Eric Évasion.",
        )
        return try {
            val response = dadb.shell("pm install -r -d \"$remotePath\"")
            val output = response.allOutput.trim()
            if (response.exitCode == 0 && output.startsWith("Success")) null else output
        } finally {
            runCatching { dadb.shell("rm -f \"$remotePath\"") }
        }
    }

    private fun trackedApkSource(apkFile: File): Source {
        // Coerced to at least 1 so that an empty file cannot divide by zero.
        val totalBytes = apkFile.length().coerceAtLeast(1L)
        val source = apkFile.source()
        // Reports transfer progress as bytes are read from the APK.
        return object : ForwardingSource(source) {
            private var sentBytes = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val read = super.read(sink, byteCount)
                if (read > 0) {
                    sentBytes += read
                    // Reports on every read; for example 50 of 200 bytes gives 0.25.
                    setTransferProgress((sentBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f))
                }
                return read
            }
        }
    }

    /**
     * Always forces the TRANSFERRING phase, so a call with 0f also switches the phase. For
     * example, 0.257 gives 25 %, and out-of-range values are clamped to 0..1 first.
     */
    internal fun setTransferProgress(progress: Float) {
        val boundedProgress = progress.coerceIn(0f, 1f)
        val percent = (boundedProgress * 100).toInt()
        _uiState.update {
            it.copy(
                phase = InstallPhase.TRANSFERRING,
                progress = boundedProgress,
                title = "Transfert vers la Fire TV",
                message = "$percent % · Envoi sécurisé vers la Fire TV.",
                failedPhase = null,
            )
        }
    }

    private fun hasSocketTimeoutCause(throwable: Throwable?): Boolean {
        // Walks the cause chain starting from the throwable itself; null gives an empty sequence
        // and therefore false.
        return generateSequence(throwable) { it.cause }.any { it is SocketTimeoutException }
    }

    /**
     * Grants the installed TV package the REQUEST_INSTALL_PACKAGES app-op and checks that it is
     * allowed. Returns null on success, otherwise the last failure message.
     */
    private fun authorizeSelfUpdates(dadb: Dadb): String? {
        // Current Android user for the appops commands; 0 when the command fails or its output is
        // not an integer.
        val userId = runCatching {
            dadb.shell("am get-current-user").allOutput.trim().toInt()
        }.getOrDefault(0)
        // Three variants, tried in order: cmd appops with a user, then the appops binary with and
        // without a user. This allows for devices that lack one of the forms.
        val authorizationCommands = listOf(
            "cmd appops set --user $userId $TV_PACKAGE_NAME REQUEST_INSTALL_PACKAGES allow",
            "appops set --user $userId $TV_PACKAGE_NAME REQUEST_INSTALL_PACKAGES allow",
            "appops set $TV_PACKAGE_NAME REQUEST_INSTALL_PACKAGES allow",
        )
        val verificationCommands = listOf(
            "cmd appops get --user $userId $TV_PACKAGE_NAME REQUEST_INSTALL_PACKAGES",
            "appops get --user $userId $TV_PACKAGE_NAME REQUEST_INSTALL_PACKAGES",
            "appops get $TV_PACKAGE_NAME REQUEST_INSTALL_PACKAGES",
        )

        // Starts with a generic text, so a message is returned even when no command produces
        // output.
        var lastFailure = "Autorisation non confirmée"
        // return@forEach acts as continue. An authorization command that exits with 0 is followed
        // by all three verification commands. The first verification whose output shows allow ends
        // the method with null; otherwise the next authorization variant is tried.
        authorizationCommands.forEach { authorizationCommand ->
            val applied = runCatching { dadb.shell(authorizationCommand) }.getOrElse { error ->
                lastFailure = error.message?.ifBlank { null } ?: lastFailure
                return@forEach
            }
            if (applied.exitCode != 0) {
                lastFailure = applied.allOutput.trim().ifBlank { "Commande AppOps refusée" }
                return@forEach
            }

            verificationCommands.forEach { verificationCommand ->
                val result = runCatching { dadb.shell(verificationCommand) }.getOrNull()
                    ?: return@forEach
                // For example, an output line "REQUEST_INSTALL_PACKAGES: allow" counts as
                // confirmed.
                if (result.exitCode == 0 && appOpsAllowsInstall(result.allOutput)) return null
                lastFailure = result.allOutput.trim().ifBlank { null } ?: lastFailure
            }
        }
        // Reached only when no verification confirmed the allow mode.
        return lastFailure
    }

    private fun setStage(
        phase: InstallPhase,
        title: String,
        message: String,
        progress: Float = _uiState.value.progress,
    ) {
        _uiState.update {
            it.copy(
                phase = phase,
                progress = progress,
                title = title,
                message = message,
                failedPhase = null,
            )
        }
    }

    /**
     * Never touches progress, so it can be called from IO work while download or transfer progress
     * stays visible.
     */
    private fun setStageFromWorker(phase: InstallPhase, title: String, message: String) {
        _uiState.update {
            it.copy(
                phase = phase,
                title = title,
                message = message,
                failedPhase = null,
            )
        }
    }

    private fun showError(title: String, message: String) {
        _uiState.update {
            // Only working steps are recorded. A second error while already in ERROR therefore
            // clears failedPhase.
            val failedStep = when (it.phase) {
                InstallPhase.IDLE, InstallPhase.ERROR, InstallPhase.SUCCESS -> null
                else -> it.phase
            }
            it.copy(
                phase = InstallPhase.ERROR,
                progress = 0f,
                title = title,
                message = message,
                failedPhase = failedStep,
            )
        }
    }

    /**
     * Synchronized because init and runInstallation can both call it on IO threads; without it,
     * two key generations could overlap. The keys live under noBackupFilesDir, which Android
     * excludes from auto backup.
     */
    @Synchronized
    private fun ensureKeyPairFiles(): Pair<File, File> {
        val adbDirectory = File(getApplication<Application>().noBackupFilesDir, "adb")
        val privateKey = File(adbDirectory, "adbkey")
        val publicKey = File(adbDirectory, "adbkey.pub")
        if (!privateKey.exists() || !publicKey.exists()) {
            // A missing half of the pair means the whole pair is regenerated.
            privateKey.delete()
            publicKey.delete()
            AdbKeyPair.generate(privateKey, publicKey)
        }
        return privateKey to publicKey
    }

    /**
     * Takes the base64 token before the first space of the public key file, decodes it and hashes
     * it with MD5. The result is uppercase hex pairs joined by colons, for example bytes 0x0A,
     * 0xFF give "0A:FF". It is shown so that the user can compare it with the fingerprint the TV
     * asks about.
     */
    private fun fingerprintOf(publicKeyFile: File): String {
        val base64 = publicKeyFile.readText().trim().substringBefore(' ')
        val bytes = Base64.getDecoder().decode(base64)
        return MessageDigest.getInstance("MD5").digest(bytes)
            .joinToString(":") { byte -> "%02X".format(byte.toInt() and 0xFF) }
    }

    /**
     * Any failure yields FALLBACK_UPDATE: network, HTTP status, JSON, a failed check, or no item
     * with the APK file name, since first throws NoSuchElementException. An entry needs a matching
     * package name, a 64-character hex SHA-256 after lowercasing, a size above 10,000,000 bytes
     * and at least one URL that the policy accepts.
     */
    private fun loadUpdateInfo(): UpdateInfo = runCatching {
        val response = useBody(openHttps(MANIFEST_URL, DownloadResource.MANIFEST, 12_000, 12_000))

        val json = JSONObject(response)
        val item = (0 until json.getJSONArray("items").length())
            .map { json.getJSONArray("items").getJSONObject(it) }
            .first { it.optString("fileName") == APK_FILE_NAME }
        check(item.optString("packageName") == TV_PACKAGE_NAME)
        val sha256 = item.getString("sha256").lowercase(Locale.ROOT)
        check(Regex("[0-9a-f]{64}").matches(sha256))
        val size = item.getLong("size")
        check(size > 10_000_000)
        // Keeps url before urlAlt, drops any that the policy rejects and removes duplicates, so
        // the download order stays primary first.
        val urls = listOf(item.optString("url"), item.optString("urlAlt"))
            .mapNotNull { runCatching { DownloadUrlPolicy.requireAllowed(it, DownloadResource.APK) }.getOrNull() }
            .distinct()
        check(urls.isNotEmpty())
        UpdateInfo(
            versionName = item.getString("versionName"),
            versionCode = item.getLong("versionCode"),
            size = size,
            sha256 = sha256,
            urls = urls,
        )
    }.getOrElse { FALLBACK_UPDATE }

    /**
     * Needs size plus 30,000,000 bytes free in the cache; for the fallback size of 163,466,575
     * bytes that is 193,466,575. A cached copy is reused only if its length, SHA-256 and verifier
     * all pass; otherwise it is deleted. Each URL is then tried in order, and the first fully
     * verified file is returned.
     */
    internal fun downloadAndVerify(update: UpdateInfo, onProgress: (Float) -> Unit): File {
        val cacheDirectory = getApplication<Application>().cacheDir
        if (cacheDirectory.usableSpace < update.size + 30_000_000L) {
            throw IOException("Espace insuffisant sur le téléphone pour télécharger l’application.")
        }
        // Named by versionCode, so a different version never reuses this file.
        val finalFile = File(cacheDirectory, "eric-evasion-${update.versionCode}.apk")
        var integrityFailure: ApkIntegrityException? = null
        if (finalFile.exists() && finalFile.length() == update.size) {
            setStageFromWorker(
                InstallPhase.VERIFYING,
                "Vérification du fichier",
                "Contrôle de l’empreinte, du package et de la signature de la copie déjà téléchargée.",
            )
            // A hash mismatch on the cached copy is treated as a corrupt file and deleted without
            // recording an integrity failure.
            if (sha256(finalFile) == update.sha256) {
                try {
                    ApkArchiveVerifier.verifyOfficial(getApplication<Application>(), finalFile)
                    onProgress(1f)
                    return finalFile
                } catch (error: ApkIntegrityException) {
                    integrityFailure = error
                }
            }
            finalFile.delete()
        }
        val temporaryFile = File(cacheDirectory, "eric-evasion-${update.versionCode}.part")
        var lastFailure: Throwable? = null
        update.urls.forEach { url ->
            try {
                temporaryFile.delete()
                // Progress restarts at zero for each URL attempt.
                onProgress(0f)
                downloadOne(url = url, partial = temporaryFile, update = update, onProgress = onProgress)
                finalFile.delete()
                // renameTo can return false, for example across file systems, so the file is
                // copied and the partial file deleted instead.
                if (!temporaryFile.renameTo(finalFile)) {
                    temporaryFile.copyTo(finalFile, overwrite = true)
                    temporaryFile.delete()
                }
                // Never transmit an archive whose signer or package metadata is not the official one.
                ApkArchiveVerifier.verifyOfficial(getApplication<Application>(), finalFile)
                return finalFile
            } catch (error: Throwable) {
                // CancellationException is rethrown so that cancellation does not fall through to
                // the next URL.
                if (error is CancellationException) throw error
                // An integrity failure is kept even if a later URL then fails for a network
                // reason.
                if (error is ApkIntegrityException) integrityFailure = error
                lastFailure = error
                temporaryFile.delete()
                finalFile.delete()
            }
        }
        // Switching to VERIFYING before the throw makes showError record VERIFYING as the failed
        // step.
        integrityFailure?.let {
            setStageFromWorker(
                InstallPhase.VERIFYING,
                "Intégrité du fichier non conforme",
                "L’empreinte, le package ou la signature ne correspond pas à la version officielle.",
            )
        }
        // The integrity error wins; otherwise an IOException whose cause is the last failure.
        throw finalDownloadFailure(lastFailure, integrityFailure)
    }

    /**
     * Writes the body to the partial file and hashes it in the same pass. Manifest sizes are above
     * 10,000,000 bytes, and so is the fallback, so the percent division never sees zero. Progress
     * is reported only when the whole percent changes: for a 200-byte size, 50 bytes gives 25 and
     * then 0.25. The value is clamped to 100 if the server sends more bytes than expected.
     */
    private fun downloadOne(
        url: String,
        partial: File,
        update: UpdateInfo,
        onProgress: (Float) -> Unit,
    ) {
        val connection = openHttps(url, DownloadResource.APK, 15_000, 45_000)
        try {
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) throw IOException("HTTP $responseCode")
            val digest = MessageDigest.getInstance("SHA-256")
            var bytesRead = 0L
            var lastPercent = -1
            connection.inputStream.buffered().use { input ->
                partial.outputStream().buffered().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        digest.update(buffer, 0, count)
                        bytesRead += count
                        val percent = ((bytesRead * 100L) / update.size).toInt().coerceIn(0, 100)
                        if (percent != lastPercent) {
                            lastPercent = percent
                            onProgress(percent / 100f)
                        }
                    }
                }
            }
            // Shown before the size check, so a size mismatch is also recorded under VERIFYING.
            setStageFromWorker(
                InstallPhase.VERIFYING,
                "Vérification du fichier",
                "Contrôle de l’empreinte SHA-256, du package et de la signature officielle.",
            )
            // A short or overlong body fails as an IOException before the hash is compared.
            if (bytesRead != update.size) throw IOException("Taille inattendue : $bytesRead octets")
            if (!digest.digest().toHex().equals(update.sha256, ignoreCase = true)) {
                throw ApkIntegrityException(
                    "L’empreinte SHA-256 du fichier téléchargé ne correspond pas à la version officielle. " +
                        "Aucun fichier n’a été installé.",
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Lowercase hex, to match the manifest hash, which is lowercased when loaded.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().toHex()
    }

    /**
     * Makes at most MAX_HTTPS_REDIRECTS + 1 = 6 requests. Only 301, 302, 303, 307 and 308 are
     * followed; any other 3xx, a non-HTTPS URL or a repeated URL is refused. The returned
     * connection has already read its response code, and the caller must disconnect it.
     */
    private fun openHttps(
        initialUrl: String,
        resource: DownloadResource,
        connectTimeout: Int,
        readTimeout: Int,
    ): HttpsURLConnection {
        var currentUrl = DownloadUrlPolicy.requireAllowed(initialUrl, resource)
        val visited = mutableSetOf<String>()
        repeat(MAX_HTTPS_REDIRECTS + 1) { redirectCount ->
            // Redirects are followed manually; each Location is resolved through the download
            // policy before it is requested.
            if (!visited.add(currentUrl)) throw SecurityException("Boucle de redirection de téléchargement refusée.")
            val connection = URL(currentUrl).openConnection() as? HttpsURLConnection
                ?: throw SecurityException("Seul HTTPS est autorisé pour les téléchargements.")
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = false
            connection.connectTimeout = connectTimeout
            connection.readTimeout = readTimeout
            connection.setRequestProperty("User-Agent", "Eric-Evasion-Connect/1.0")
            connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive, */*")

            // Reading the code performs the request; on failure the connection is closed before
            // the error is rethrown.
            val responseCode = try {
                connection.responseCode
            } catch (error: Throwable) {
                connection.disconnect()
                throw error
            }
            if (responseCode in HTTPS_REDIRECT_CODES) {
                if (redirectCount >= MAX_HTTPS_REDIRECTS) {
                    connection.disconnect()
                    throw SecurityException("Trop de redirections de téléchargement.")
                }
                // A missing Location header becomes an empty string, which is passed to the
                // policy.
                val location = connection.getHeaderField("Location").orEmpty()
                currentUrl = try {
                    DownloadUrlPolicy.resolveRedirect(currentUrl, location, resource)
                } finally {
                    connection.disconnect()
                }
                return@repeat
            }
            if (responseCode in 300..399) {
                connection.disconnect()
                throw SecurityException("Redirection HTTP non autorisée ($responseCode).")
            }
            return connection
        }
        throw SecurityException("Redirection de téléchargement refusée.")
    }

    /**
     * A non-2xx status throws "HTTP <code>". The body is read as UTF-8 text, and the connection is
     * closed in every case.
     */
    private fun useBody(connection: HttpsURLConnection): String {
        try {
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * and 0xFF maps a signed byte to 0..255, so -1 becomes "ff".
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * Case-insensitive substring checks; the first match wins, blank output gets its own message,
     * and any other output is cut to 300 characters.
     */
    private fun friendlyInstallFailure(raw: String): String = when {
        raw.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE", true) ->
            "Une ancienne copie signée différemment est installée. Désinstallez-la sur la Fire TV, puis recommencez."
        raw.contains("INSTALL_FAILED_INSUFFICIENT_STORAGE", true) ->
            "La Fire TV manque d’espace. Libérez du stockage puis relancez l’installation."
        raw.contains("INSTALL_FAILED_VERSION_DOWNGRADE", true) ->
            "Une version plus récente est déjà installée sur la Fire TV."
        raw.contains("push failed", true) ->
            "Le transfert réseau a été interrompu. Vérifiez la connexion au routeur puis réessayez."
        raw.isBlank() -> "La Fire TV n’a pas confirmé l’installation. Redémarrez-la puis recommencez."
        else -> raw.take(300)
    }

    /**
     * The first matching branch decides. The specific ADB exception types are tested before
     * AdbException, and ApkIntegrityException and SecurityException come before IOException and
     * the final else. An AdbConnectException with a timeout cause means the TV's authorization was
     * not finished, so it gets the authorization advice instead of "not found".
     */
    private fun explain(error: Throwable): Pair<String, String> = when (error) {
        is AdbAuthException ->
            "Autorisation non accordée" to
                "Réactivez le débogage ADB, recommencez, cochez « Toujours autoriser depuis " +
                "cet ordinateur », puis sélectionnez « OK » ou « Autoriser » sur la Fire TV."
        is AdbConnectException -> if (hasSocketTimeoutCause(error)) {
            "Autorisation ADB non finalisée" to
                "Sur la Fire TV, cochez « Toujours autoriser depuis cet ordinateur », puis " +
                "sélectionnez « OK ». L’application se reconnectera automatiquement."
        } else {
            "Fire TV introuvable" to
                "Vérifiez l’IPv4, le port 5555, le même réseau local et que le débogage ADB est activé."
        }
        is ConnectException ->
            "Fire TV introuvable" to
                "Vérifiez l’IPv4, le port 5555, le même réseau local et que le débogage ADB est activé."
        is SocketTimeoutException ->
            "Délai dépassé" to
                "Relancez, puis cochez « Toujours autoriser depuis cet ordinateur » et " +
                "sélectionnez « OK » ou « Autoriser » sur la Fire TV."
        is AdbTimeoutException ->
            "Autorisation ADB non finalisée" to
                "Sur la Fire TV, désactivez puis réactivez le débogage ADB. Relancez ensuite " +
                "et validez « Toujours autoriser » puis « OK »."
        is AdbConnectionClosedException ->
            "Connexion fermée par la Fire TV" to
                "L’application a tenté de se reconnecter automatiquement. Désactivez puis " +
                "réactivez le débogage ADB sur la Fire TV et relancez une fois."
        is ApkIntegrityException ->
            "Intégrité du fichier non conforme" to
                (error.message ?: "L’empreinte SHA-256 du fichier officiel ne correspond pas.")
        is SecurityException ->
            "Fichier refusé par sécurité" to
                (error.message ?: "Le fichier officiel a été refusé par sécurité.")
        is AdbException ->
            "Connexion ADB interrompue" to
                "Gardez le téléphone sur le même réseau local que la Fire TV, puis réessayez."
        is IOException ->
            "Opération impossible" to (error.message ?: "Vérifiez le réseau du téléphone puis recommencez.")
        else -> "Une erreur est survenue" to (error.message ?: "Redémarrez l’application puis recommencez.")
    }

    companion object {
        private const val MANIFEST_URL = "https://apk.installer.example/updates.json"
        private const val APK_FILE_NAME = "installer_callalor.apk"
        private const val TV_PACKAGE_NAME = "com.callalor.tv.erictvinstaller"
        private const val ADB_PORT = 5555
        private const val AUTH_CONNECT_TIMEOUT_MS = 5_000
        private const val ADB_OPERATION_TIMEOUT_MS = 600_000
        /**
         * 12 attempts with 1.2 s pauses give the user about 13 s of waiting to accept the TV
         * dialog.
         */
        private const val AUTH_RETRY_ATTEMPTS = 12
        private const val AUTH_RETRY_DELAY_MS = 1_200L
        private const val MAX_HTTPS_REDIRECTS = 5

        /**
         * 307 and 308 are written as numbers because HttpURLConnection defines constants only for
         * 301, 302 and 303.
         */
        private val HTTPS_REDIRECT_CODES = setOf(
            HttpURLConnection.HTTP_MOVED_PERM,
            HttpURLConnection.HTTP_MOVED_TEMP,
            HttpURLConnection.HTTP_SEE_OTHER,
            307,
            308,
        )

        /**
         * Used until the manifest loads, and whenever loading or its checks fail.
         */
        private val FALLBACK_UPDATE = UpdateInfo(
            versionName = "32.98",
            versionCode = 3298L,
            size = 163_466_575L,
            sha256 = "09a509c39749bc53551434d61d53354bad4b161a82a8fb7187b68c12c41bcb5d",
            urls = listOf(
                "https://apk.installer.example/$APK_FILE_NAME",
                "https://installer.example/apk/$APK_FILE_NAME",
            ),
        )
    }
}

/**
 * Indique si la sortie AppOps autorise REQUEST_INSTALL_PACKAGES.
 */
fun appOpsAllowsInstall(output: String): Boolean {
    // Multiline and case-insensitive. The op name must be followed on the same line by the whole
    // word "allow" or "allowed". For example "REQUEST_INSTALL_PACKAGES: allow" matches, while
    // "deny" or "disallow" do not, because \b requires a word boundary before "allow".
    return Regex(
        "(?im)(REQUEST_INSTALL_PACKAGES|android:request_install_packages)[^\\r\\n]*\\ballow(?:ed)?\\b"
    ).containsMatchIn(output)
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
 * The integrity error is returned as-is; otherwise an IOException is built whose cause is
 * lastError, which is null when no URL was tried.
 */
fun finalDownloadFailure(
    lastError: Throwable?,
    integrityError: ApkIntegrityException?
): Throwable = integrityError ?: IOException(
    "Les serveurs de téléchargement ne répondent pas.",
    lastError
)
