/*
 * Builds InpulseSettings for tests from the given file system and domain, putting the cache, temp
 * and public directories under one app-data root.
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
fun defaultTestSettings(fileSystem: FileSystem, domain: String = "localtest.me"): InpulseSettings {
    // On the real file system, start from an emptied build/testAppData; otherwise use a random root directory
    val appData = if (fileSystem == FileSystem.SYSTEM) {
        val dir = ("build".toPath() / "testAppData").absolute(fileSystem)
        // Deleting first means each run on the system file system starts without files left behind
        // by an earlier run.
        fileSystem.deleteRecursively(dir)

        dir
    } else "/${Uuid.random()}/".toPath().absolute(fileSystem)

    // Every data directory is derived from appData, so a root such as /x/ gives /x/cache, /x/temp
    // and /x/public.
    return InpulseSettings(
        backendConfig = BackendConfig.createForDomain(domain),
        _appData = appData,
        _cacheData = appData / "cache",
        _tempData = appData / "temp",
        _publicData = appData / "public",
        fileSystem = fileSystem,
    )
}
