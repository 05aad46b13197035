/*
 * Gates the app behind a client access code and keeps the resulting session checked over time,
 * publishing every step as an AccessUiState through uiState. Activation sends the canonical code
 * and installation id to AccessApiClient and saves the returned session in AccessSessionStore.
 * Stored sessions are revalidated at startup, on foreground and at a scheduled deadline. Failed
 * checks fall back to offline use or an UNAVAILABLE state. activeJob allows only one activation or
 * validation at a time, while expiryJob holds the single pending deadline timer.
 */
package com.callalor.connect

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AccessViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the saved session and installation id; every read and write goes through
     * Dispatchers.IO.
     */
    private val sessionStore = AccessSessionStore(application)
    private val apiClient = AccessApiClient()
    private val _uiState = MutableStateFlow(AccessUiState())
    val uiState: StateFlow<AccessUiState> = _uiState.asStateFlow()

    /**
     * The activation or validation currently running; each entry point returns early while it is
     * active, so requests never overlap.
     */
    private var activeJob: Job? = null
    /**
     * The deadline timer started by showAuthorized; each new schedule, lock or logout cancels it
     * first.
     */
    private var expiryJob: Job? = null

    init {
        // Starts in CHECKING, so the code entry screen appears only after the store turns out
        // empty, expired or rejected.
        validateStoredSession(showLoading = true)
    }

    fun updateCode(value: String) {
        // Input is frozen while a request is in flight, so the code sent cannot change under it.
        if (_uiState.value.phase == AccessPhase.ACTIVATING) return
        // Typing always moves the phase back to LOCKED, even from UNAVAILABLE, and resets the
        // message.
        _uiState.value = _uiState.value.copy(
            phase = AccessPhase.LOCKED,
            codeInput = AccessCode.formatPayloadInput(value),
            message = "Saisissez le code à 8 chiffres remis par Studio Delta."
        )
    }

    fun activate() {
        if (activeJob?.isActive == true) return
        val canonicalCode = AccessCode.canonical(_uiState.value.codeInput)
        // A null canonical form means the input is not a usable code, so nothing is sent.
        if (canonicalCode == null) {
            _uiState.value = _uiState.value.copy(
                phase = AccessPhase.LOCKED,
                message = "Le code doit contenir exactement 8 chiffres."
            )
            return
        }
        _uiState.value = _uiState.value.copy(
            phase = AccessPhase.ACTIVATING,
            message = "Activation sécurisée en cours…"
        )
        activeJob = viewModelScope.launch {
            // Taken before the network call, so expiry is judged and the session stamped against
            // the request's start, not its end.
            val requestStartedAt = System.currentTimeMillis()
            val installationId = withContext(Dispatchers.IO) { sessionStore.installationId() }
            val result = withContext(Dispatchers.IO) {
                apiClient.activate(canonicalCode, installationId)
            }
            when (result) {
                is AccessRemoteResult.Success -> completeActivation(result, requestStartedAt)
                AccessRemoteResult.Unauthorized ->
                    showCodeEntry("Code non reconnu ou désactivé. Vérifiez les 8 chiffres puis réessayez.")
                AccessRemoteResult.RateLimited ->
                    showCodeEntry("Trop de tentatives rapprochées. Patientez un instant puis réessayez.")
                AccessRemoteResult.Unavailable ->
                    showCodeEntry("Service temporairement indisponible. Vérifiez Internet puis réessayez.")
                AccessRemoteResult.Rejected ->
                    showCodeEntry("La demande d’activation a été refusée. Vérifiez le code puis réessayez.")
                AccessRemoteResult.MalformedResponse ->
                    showCodeEntry("Réponse de sécurité inattendue. Réessayez dans quelques instants.")
            }
        }
    }

    fun retryValidation() {
        if (activeJob?.isActive == true) return
        validateStoredSession(showLoading = true)
    }

    fun onAppForegrounded() {
        if (activeJob?.isActive == true) return
        if (_uiState.value.isAuthorized) validateStoredSession(showLoading = false)
    }

    fun logout() {
        activeJob?.cancel()
        expiryJob?.cancel()
        // The clear runs in the background and is not awaited, so the state resets at once, before
        // storage is emptied.
        viewModelScope.launch(Dispatchers.IO) { sessionStore.clear() }
        // A fresh AccessUiState drops the expiry and the typed code together.
        _uiState.value = AccessUiState(
            phase = AccessPhase.LOCKED,
            message = "Accès déconnecté. Saisissez le code client pour continuer."
        )
    }

    private fun validateStoredSession(showLoading: Boolean) {
        if (activeJob?.isActive == true) return
        // Silent revalidation from the foreground keeps the current screen until a result arrives.
        if (showLoading) {
            _uiState.value = _uiState.value.copy(
                phase = AccessPhase.CHECKING,
                codeInput = "",
                message = "Vérification sécurisée de votre accès…"
            )
        }
        activeJob = viewModelScope.launch {
            val storedSession = withContext(Dispatchers.IO) { sessionStore.load() }
            if (storedSession == null) {
                showCodeEntry("Saisissez le code à 8 chiffres remis par Studio Delta.")
                return@launch
            }
            val now = System.currentTimeMillis()
            // An expired session is dropped locally without contacting the server.
            if (now >= storedSession.expiresAtEpochMs) {
                withContext(Dispatchers.IO) { sessionStore.clear() }
                showCodeEntry("Votre accès a expiré. Demandez un nouveau code à Studio Delta.")
                return@launch
            }
            val result = withContext(Dispatchers.IO) {
                apiClient.validate(storedSession.token, sessionStore.installationId())
            }
            when (result) {
                is AccessRemoteResult.Success -> completeValidation(storedSession, result, now)
                // Only an explicit Unauthorized erases the session; the other failures keep it for
                // the offline check.
                AccessRemoteResult.Unauthorized -> {
                    withContext(Dispatchers.IO) { sessionStore.clear() }
                    showCodeEntry("Votre accès est expiré ou désactivé. Demandez un nouveau code à Studio Delta.")
                }
                AccessRemoteResult.RateLimited ->
                    useGraceOrBlock(storedSession, now, "Le service reçoit trop de demandes. Réessayez dans un instant.")
                AccessRemoteResult.Unavailable ->
                    useGraceOrBlock(storedSession, now, "Internet ou le service d’accès est indisponible. Réessayez lorsque la connexion revient.")
                AccessRemoteResult.Rejected ->
                    useGraceOrBlock(storedSession, now, "La vérification n’a pas pu être terminée. Réessayez dans un instant.")
                AccessRemoteResult.MalformedResponse ->
                    useGraceOrBlock(storedSession, now, "Le service a renvoyé une réponse inattendue. Réessayez dans un instant.")
            }
        }
    }

    private suspend fun completeActivation(
        result: AccessRemoteResult.Success,
        now: Long
    ) {
        val token = result.token
        // A success with no token, or with an expiry at or before the request start, is treated as
        // a failed activation and nothing is saved.
        if (token == null || result.expiresAtEpochMs <= now) {
            showCodeEntry("L’activation reçue n’est pas valide. Réessayez dans quelques instants.")
            return
        }
        // The request start time is also recorded as the last validation time.
        val session = StoredAccessSession(token, result.expiresAtEpochMs, now)
        // runCatching turns a failed write into a false result, so a storage failure shows a
        // message instead of crashing the coroutine.
        val saved = withContext(Dispatchers.IO) { runCatching { sessionStore.save(session) }.isSuccess }
        if (!saved) {
            showCodeEntry("Le téléphone n’a pas pu sécuriser l’accès. Redémarrez-le puis réessayez.")
            return
        }
        showAuthorized(session, offline = false)
    }

    private suspend fun completeValidation(
        current: StoredAccessSession,
        result: AccessRemoteResult.Success,
        now: Long
    ) {
        // The server's expiry decides here even if the stored one was later, and the session is
        // erased when it has passed.
        if (result.expiresAtEpochMs <= now) {
            withContext(Dispatchers.IO) { sessionStore.clear() }
            showCodeEntry("Votre accès a expiré. Demandez un nouveau code à Studio Delta.")
            return
        }
        // Keeps the same token and replaces the expiry and the last validation time with the
        // server's expiry and this check's time.
        val refreshed = current.copy(expiresAtEpochMs = result.expiresAtEpochMs, lastValidatedAtEpochMs = now)
        val saved = withContext(Dispatchers.IO) { runCatching { sessionStore.save(refreshed) }.isSuccess }
        if (!saved) {
            // If saving the refresh fails, the decision falls back to the old session, which may
            // still grant offline access.
            useGraceOrBlock(current, now, "Le téléphone n’a pas pu actualiser l’accès sécurisé. Réessayez.")
            return
        }
        showAuthorized(refreshed, offline = false)
    }

    private fun useGraceOrBlock(
        session: StoredAccessSession,
        now: Long,
        unavailableMessage: String
    ) {
        // canUseOffline decides from the session and the check time whether access may continue
        // without the server.
        if (canUseOffline(session, now)) {
            showAuthorized(session, offline = true)
            return
        }
        expiryJob?.cancel()
        // The expiry is kept in the blocked state so it can still be shown, while the code input
        // resets to its default.
        _uiState.value = AccessUiState(
            phase = AccessPhase.UNAVAILABLE,
            message = unavailableMessage,
            expiresAtEpochMs = session.expiresAtEpochMs
        )
    }

    private fun showAuthorized(session: StoredAccessSession, offline: Boolean) {
        // The whole state is replaced, so any typed code is discarded.
        _uiState.value = AccessUiState(
            phase = if (offline) AccessPhase.AUTHORIZED_OFFLINE else AccessPhase.AUTHORIZED,
            codeInput = "",
            message = if (offline) {
                "Mode hors ligne temporaire. L’accès sera revérifié dès que possible."
            } else {
                "Accès client vérifié jusqu’au ${formatExpiry(session.expiresAtEpochMs)}."
            },
            expiresAtEpochMs = session.expiresAtEpochMs
        )
        // Every authorization, online or offline, restarts the deadline timer.
        scheduleAuthorizationDeadline(session, offline)
    }

    private fun showCodeEntry(message: String) {
        expiryJob?.cancel()
        _uiState.value = AccessUiState(
            phase = AccessPhase.LOCKED,
            codeInput = "",
            message = message
        )
    }

    private fun scheduleAuthorizationDeadline(session: StoredAccessSession, offline: Boolean) {
        expiryJob?.cancel()
        expiryJob = viewModelScope.launch {
            // Waits until accessAuthorizationDeadline, at least zero ms: a deadline 10,000 ms
            // ahead waits 10 s, and one already passed runs at once.
            delay((accessAuthorizationDeadline(session) - System.currentTimeMillis()).coerceAtLeast(0L))
            // Cleared first, so the expiryJob.cancel calls in showCodeEntry or later scheduling do
            // not target this running coroutine.
            expiryJob = null
            // Reaching the real expiry always erases the session, whether the timer was online or
            // offline.
            if (System.currentTimeMillis() >= session.expiresAtEpochMs) {
                withContext(Dispatchers.IO) { sessionStore.clear() }
                showCodeEntry("Votre accès a expiré. Demandez un nouveau code à Studio Delta.")
                return@launch
            }
            if (offline) {
                // An offline session is not re-checked here; it stays blocked until
                // retryValidation or a foreground check.
                _uiState.value = AccessUiState(
                    phase = AccessPhase.UNAVAILABLE,
                    message = "La période hors ligne de 72 h est terminée. Reconnectez ce téléphone à Internet puis réessayez.",
                    expiresAtEpochMs = session.expiresAtEpochMs
                )
            } else {
                // An online session is revalidated with the loading screen, unless another request
                // is already running.
                validateStoredSession(showLoading = true)
            }
        }
    }

    private fun formatExpiry(epochMs: Long): String {
        // Shows the day in the device's time zone, so the printed date can differ from the
        // server's day near midnight.
        val formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.FRANCE)
            .withZone(ZoneId.systemDefault())
        return formatter.format(Instant.ofEpochMilli(epochMs))
    }
}
