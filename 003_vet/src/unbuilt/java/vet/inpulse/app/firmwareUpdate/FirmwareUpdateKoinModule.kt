/*
 * Supplies the firmware update view model through Koin, giving it the cloud firmware getter, the
 * real file system and a firmwares folder under the given cache path.
 */
package vet.inpulse.app.firmwareUpdate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okio.FileSystem
import okio.Path
import org.koin.core.module.Module
import org.koin.dsl.module
import vet.inpulse.app.firmwareUpdate.viewModels.FirmwareUpdateViewModel
import vet.inpulse.app.firmwareUpdate.viewModels.RealDeviceFirmwareUpdateViewModel
import vet.inpulse.core.client.shared.cloud.FirmwareGetter
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerModule

val firmwareUpdateLogModule: LoggerModule = InpulseLogger.register("FirmwareUpdate")

/**
 * Each injection builds a fresh view model with its own IO scope, and the SupervisorJob keeps one
 * failed child coroutine from cancelling the rest.
 */
fun firmwareUpdateKoinModule(cachePath: Path): Module = module {
    // VIEW
    factory<FirmwareUpdateViewModel> {
        val configPath = cachePath.resolve("firmwares")
        RealDeviceFirmwareUpdateViewModel(
            cloud = get<FirmwareGetter>(),
            viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
            cachePath = configPath,
            fileSystem = FileSystem.SYSTEM
        )
    }
}
