package com.callalor.connect

import dadb.Dadb

import java.io.File

/**
 * Installe l’APK sur la Fire TV puis ferme la connexion Dadb.
 */
private fun InstallerViewModel.installWithDadb(dadb: Dadb, apk: File): InstallationResult = dadb.use { installOnFireTv(it, apk) }
