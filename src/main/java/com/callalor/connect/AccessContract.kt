/*
 * Holds the shared access rules: token format, server expiry parsing, the offline use window and
 * how HTTP statuses are classified.
 */
package com.callalor.connect

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

const val ACCESS_ENDPOINT = "https://connect.example/iptv-admin/api/connect-access.php"

/** Seventy-two hours. */
const val OFFLINE_GRACE_PERIOD_MS = 72L * 60L * 60L * 1000L

/**
 * The clock may read up to five minutes before the last validation without ending offline use.
 */
private const val CLOCK_ROLLBACK_TOLERANCE_MS = 5L * 60L * 1000L

fun isValidAccessToken(token: String): Boolean =
    token.length == 64 && token.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

fun parseServerExpiry(value: String): Long? {
    if (value.isBlank()) return null
    return try {
        // The UTC form with a trailing Z parses here; strings with an explicit offset fall through
        // to the second parser.
        Instant.parse(value).toEpochMilli()
    } catch (e: DateTimeParseException) {
        try {
            OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli()
        } catch (e1: DateTimeParseException) {
            null
        }
    }
}

fun canUseOffline(session: StoredAccessSession, nowEpochMs: Long): Boolean {
    val elapsed = nowEpochMs - session.lastValidatedAtEpochMs
    // Offline use needs a recorded validation, a time before server expiry, and elapsed time from
    // minus five minutes up to just under 72 hours; at exactly 72 hours it fails.
    return session.lastValidatedAtEpochMs > 0L
        && nowEpochMs < session.expiresAtEpochMs
        && elapsed >= -CLOCK_ROLLBACK_TOLERANCE_MS
        && elapsed < OFFLINE_GRACE_PERIOD_MS
}

/** The earlier of the server expiry and the end of the offline grace period. */
fun accessAuthorizationDeadline(session: StoredAccessSession): Long =
    minOf(session.expiresAtEpochMs, session.lastValidatedAtEpochMs + OFFLINE_GRACE_PERIOD_MS)

/**
 * 401 and 429 are matched before the fallback; every 5xx is unavailable, and 1xx, 3xx and other
 * 4xx are client errors.
 */
fun classifyAccessHttpStatus(status: Int): AccessHttpKind = when {
    status in 200..299 -> AccessHttpKind.SUCCESS
    status == 401 -> AccessHttpKind.UNAUTHORIZED
    status == 429 -> AccessHttpKind.RATE_LIMITED
    status == 503 || status >= 500 -> AccessHttpKind.UNAVAILABLE
    else -> AccessHttpKind.CLIENT_ERROR
}
