package com.callalor.connect

/**
 * The access session kept by AccessSessionStore; the token stays encrypted at rest.
 */
data class StoredAccessSession(
    val token: String,
    val expiresAtEpochMs: Long,
    val lastValidatedAtEpochMs: Long
)
