package com.callalor.connect

import dadb.AdbKeyPair

import java.io.File

/**
 * Lit une paire de clés ADB depuis ses deux fichiers.
 */
internal suspend fun readAdbKeyPair(
    keyFiles: Pair<File, File>
): AdbKeyPair = AdbKeyPair.read(keyFiles.first, keyFiles.second)
