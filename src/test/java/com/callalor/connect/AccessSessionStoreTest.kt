/*
 * Robolectric checks of AccessSessionStore against the application's real files and preferences:
 * the installation id file in noBackupFilesDir and the shared preferences that hold the session.
 */
package com.callalor.connect

import android.app.Application
import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccessSessionStoreTest {
    private val application: Application = RuntimeEnvironment.getApplication()

    @Test
    fun installationIdIsKeptAndReplacedWhenOffPattern() {
        // Two separate store instances return the same id, so the id is read back from the file
        // and not only held in memory.
        val id = AccessSessionStore(application).installationId()
        assertEquals(id, AccessSessionStore(application).installationId())

        // Once the file holds text that breaks the pattern, the next read must return a new id of
        // 16 to 64 letters, digits or hyphens.
        File(application.noBackupFilesDir, "connect_installation_id").writeText("not an id!")
        val replaced = AccessSessionStore(application).installationId()
        assertNotEquals("not an id!", replaced)
        assertTrue(replaced.matches(Regex("^[A-Za-z0-9-]{16,64}$")))
    }

    @Test
    fun incompleteStoredSessionIsCleared() {
        val preferences = application.getSharedPreferences("eric_evasion_connect_access", Context.MODE_PRIVATE)
        // A token with an expiry but no validation time is incomplete. load returns null and every
        // key is removed.
        preferences.edit().putString("encrypted_access_token", "aXY.Y2lwaGVy").putLong("access_expires_at", 1L).commit()

        assertNull(AccessSessionStore(application).load())
        assertTrue(preferences.all.isEmpty())
    }
}
