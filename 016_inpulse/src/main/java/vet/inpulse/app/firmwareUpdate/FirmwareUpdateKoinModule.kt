/*
 * Registers a logger module tagged "FirmwareUpdate" and builds a Koin module that supplies the
 * firmware update view model. Each request creates a RealDeviceFirmwareUpdateViewModel with the
 * injected FirmwareGetter, its own IO coroutine scope, a "firmwares" cache directory under the
 * given path, and the system file system.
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

fun firmwareUpdateKoinModule(cachePath: Path): Module = module {
    // As a factory, every resolution builds a new view model along with a new scope of its own.
    factory<FirmwareUpdateViewModel> {
        val cache = cachePath / "firmwares"
        // SupervisorJob keeps one failing child coroutine from cancelling its siblings in that
        // scope.
        RealDeviceFirmwareUpdateViewModel(
            (get<FirmwareGetter>()),
            CoroutineScope(SupervisorJob() + Dispatchers.IO),
            cache,
            FileSystem.SYSTEM
        )
    }
}
