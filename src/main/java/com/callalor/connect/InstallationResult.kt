/*
 * Two optional failure texts, one for installing and one for update authorization; null means no
 * failure was recorded.
 */
package com.callalor.connect

internal data class InstallationResult(
    val installFailure: String? = null,
    val updateAuthorizationFailure: String? = null,
)
