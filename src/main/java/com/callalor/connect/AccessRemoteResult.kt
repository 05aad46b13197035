/*
 * Outcome of one access request: Success carries the expiry and, for activation, a token; every
 * other case carries no data.
 */
package com.callalor.connect

sealed interface AccessRemoteResult {
    data class Success(
        val token: String?,
        val expiresAtEpochMs: Long
    ) : AccessRemoteResult

    data object Unauthorized : AccessRemoteResult
    data object RateLimited : AccessRemoteResult
    data object Unavailable : AccessRemoteResult
    data object Rejected : AccessRemoteResult
    data object MalformedResponse : AccessRemoteResult
}
