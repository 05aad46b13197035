/*
 * Unit checks of the pure access rules: the offline grace around the last validation, parsing of
 * the server expiry, HTTP status classes, the shape of tokens and codes, and cursor mapping in the
 * code field. All times are epoch milliseconds relative to one fixed validation instant. The
 * session's expiry lies 1000 hours later, so in the first cases only the 72-hour grace limits the
 * window.
 */
package com.callalor.connect

import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessRulesTest {
    private val hour = 60L * 60L * 1000L
    private val validatedAt = 1_800_000_000_000L
    private val session = StoredAccessSession("a".repeat(64), validatedAt + 1000 * hour, validatedAt)

    @Test
    fun offlineGraceLastsUnder72HoursAndNeverPastExpiry() {
        // The window is half-open. It runs from five minutes before validation up to, but not
        // including, validation plus 72 hours. A validation time of zero is refused outright.
        assertTrue(canUseOffline(session, validatedAt + 72 * hour - 1))
        assertFalse(canUseOffline(session, validatedAt + 72 * hour))
        assertTrue(canUseOffline(session, validatedAt - 5 * 60_000))
        assertFalse(canUseOffline(session, validatedAt - 5 * 60_000 - 1))
        // An expiry one hour after validation ends the grace early, and the deadline is then that
        // expiry instead of validation plus 72 hours.
        val expiring = session.copy(expiresAtEpochMs = validatedAt + hour)
        assertFalse(canUseOffline(expiring, validatedAt + hour))
        assertFalse(canUseOffline(session.copy(lastValidatedAtEpochMs = 0L), 1000L))

        assertEquals(validatedAt + 72 * hour, accessAuthorizationDeadline(session))
        assertEquals(validatedAt + hour, accessAuthorizationDeadline(expiring))
    }

    @Test
    fun serverExpiryParsesInstantAndOffsetForms() {
        assertEquals(1_893_456_000_000L, parseServerExpiry("2030-01-01T00:00:00Z"))
        // 02:00 at two hours ahead of UTC is the same instant as the Z form, so both parse to the
        // same millisecond value. Blank or non-date text gives null.
        assertEquals(1_893_456_000_000L, parseServerExpiry("2030-01-01T02:00:00+02:00"))
        assertNull(parseServerExpiry("  "))
        assertNull(parseServerExpiry("demain"))
    }

    @Test
    fun httpStatusesAreClassified() {
        assertEquals(AccessHttpKind.SUCCESS, classifyAccessHttpStatus(204))
        assertEquals(AccessHttpKind.UNAUTHORIZED, classifyAccessHttpStatus(401))
        assertEquals(AccessHttpKind.RATE_LIMITED, classifyAccessHttpStatus(429))
        assertEquals(AccessHttpKind.UNAVAILABLE, classifyAccessHttpStatus(502))
        // A redirect (302) and a 403 both fall into CLIENT_ERROR. Only 401 and 429 get kinds of
        // their own, and 502 counts as unavailable.
        assertEquals(AccessHttpKind.CLIENT_ERROR, classifyAccessHttpStatus(302))
        assertEquals(AccessHttpKind.CLIENT_ERROR, classifyAccessHttpStatus(403))
    }

    @Test
    fun tokensAndCodesMustBeWellFormed() {
        // A token must be exactly 64 hex digits, in either case. 63 characters, or a letter that
        // is not hex, fails.
        assertTrue(isValidAccessToken("0123456789abcdefABCDEF".padEnd(64, 'f')))
        assertFalse(isValidAccessToken("f".repeat(63)))
        assertFalse(isValidAccessToken("g".repeat(64)))

        // Spaces and hyphens are stripped before the length check. Seven or nine digits, or any
        // letter, give null.
        assertEquals("12345678", AccessCode.canonical("1234 56-78"))
        assertNull(AccessCode.canonical("1234567"))
        assertNull(AccessCode.canonical("123456789"))
        assertNull(AccessCode.canonical("1234567a8"))
    }

    @Test
    fun codeFieldMapsOffsetsAcrossTheSpace() {
        val full = AccessCodeVisualTransformation.filter(AnnotatedString("12345678"))
        assertEquals("1234 5678", full.text.text)
        // Offsets after the fourth digit shift by one for the inserted space: original 6 maps to
        // 7, and displayed 5 maps back to 4. Out-of-range offsets clamp to the text length, which
        // is 8 here and 3 for the partial code, which gets no space.
        assertEquals(4, full.offsetMapping.originalToTransformed(4))
        assertEquals(7, full.offsetMapping.originalToTransformed(6))
        assertEquals(4, full.offsetMapping.transformedToOriginal(5))
        assertEquals(8, full.offsetMapping.transformedToOriginal(20))

        val partial = AccessCodeVisualTransformation.filter(AnnotatedString("123"))
        assertEquals("123", partial.text.text)
        assertEquals(3, partial.offsetMapping.originalToTransformed(8))
        assertEquals(3, partial.offsetMapping.transformedToOriginal(5))
    }
}
