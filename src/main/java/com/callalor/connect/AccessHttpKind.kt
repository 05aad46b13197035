/*
 * Coarse outcome classes for an access server HTTP status code.
 */
package com.callalor.connect

enum class AccessHttpKind { SUCCESS, UNAUTHORIZED, RATE_LIMITED, UNAVAILABLE, CLIENT_ERROR }
