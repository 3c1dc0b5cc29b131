/*
 * Builds test InpulseSettings rooted at one app-data directory, with cache, temp and public
 * subdirectories under it and a backend config for a fixed local domain.
 */
package vet.inpulse.test

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import okio.FileSystem
import okio.Path.Companion.toPath
import vet.inpulse.app.BackendConfig
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.shared.utils.absolute

@OptIn(ExperimentalUuidApi::class)
fun defaultTestSettings(fileSystem: FileSystem): InpulseSettings {
    // The system file system uses build/testAppData; any other file system gets a fresh
    // random-UUID root, so each call gets its own directory tree.
    val appData = when (fileSystem) {
        FileSystem.SYSTEM -> ("build".toPath() / "testAppData").absolute(fileSystem)
        else -> "/${Uuid.random()}/".toPath().absolute(fileSystem)
    }

    val domain = "localtest.me"
    return InpulseSettings(
        backend = BackendConfig.createForDomain(domain),
        appDir = appData,
        cacheDir = appData / "cache",
        tempDir = appData / "temp",
        publicDir = appData / "public",
        fileSystem = fileSystem
    )
}
