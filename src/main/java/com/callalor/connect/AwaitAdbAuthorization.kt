/*
 * Fails with IllegalStateException unless a shell echo over the ADB session exits with status 0.
 */
package com.callalor.connect

import dadb.Dadb

private suspend fun awaitAdbAuthorization(dadb: Dadb) {
    check(dadb.shell("echo eric_evasion_ready").exitCode == 0) {
        "La Fire TV n’a pas confirmé la connexion ADB."
    }
}
