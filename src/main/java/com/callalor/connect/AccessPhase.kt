/*
 * Named states of the access flow, from checking to offline authorization.
 */
package com.callalor.connect

enum class AccessPhase { CHECKING, LOCKED, ACTIVATING, UNAVAILABLE, AUTHORIZED, AUTHORIZED_OFFLINE }
