/*
 * Koin module wiring for acquisition: it registers one shared acquisition service, a PPG
 * parameters provider backed by a downloaded file under the user data folder, and an acquisition
 * starter. Per-record view models are resolved through that shared service from a RecordRef passed
 * as a Koin parameter. Because the service is a single, every view model factory asks the same
 * instance for its view model or handler.
 */
package vet.inpulse.app.acquisition

import okio.FileSystem
import okio.Path
import org.koin.core.module.Module
import org.koin.dsl.module
import vet.inpulse.app.BackendConfig
import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.acquisition.monitor.viewModels.capno.CapnoZeroingViewModel
import vet.inpulse.app.acquisition.monitor.viewModels.capno.DeviceCapnoZeroingViewModel
import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel
import vet.inpulse.app.acquisition.shared.services.impl.AcquisitionServiceImpl
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.core.acquisition.AcquisitionStarter
import vet.inpulse.core.acquisition.modules.CapnoAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.implementations.ppg.calibration.PpgParametersProvider
import vet.inpulse.core.client.cloud.RemotePpgParametersSynchronizer
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerModule

val appAcquisitionLogModule: LoggerModule = InpulseLogger.register("AppAcquisition")
fun appAcquisitionKoinModule(userDataFolder: Path, fileSystem: FileSystem): Module = module {
    // Kept as one instance so that each factory below gets its view model or handler from the same
    // service.
    single<AcquisitionService> {
        AcquisitionServiceImpl()
    }

    // The parameters file lives directly under the user data folder, so every user folder keeps
    // its own copy; it is downloaded from the object storage of the configured backend.
    single<PpgParametersProvider> {
        // Trailing slashes are trimmed from objectStorageUrl, so a base ending in "/" still gives
        // exactly one slash before the file name.
        RemotePpgParametersSynchronizer(
            userDataFolder.resolve("ppg_parameters.json"),
            get<FileDownloader>(),
            "${get<BackendConfig>().objectStorageUrl.trimEnd('/')}/ppg_parameters.json",
            fileSystem,
        )
    }

    single<AcquisitionStarter> {
        AcquisitionStarter(
            get(),
            get()
        )
    }

    // Callers must pass a RecordRef as a parameter. The unchecked cast throws ClassCastException
    // if the service returns a different view model type for that ref.
    factory<EcgAcquisitionViewModel> { (ref: RecordRef) ->
        get<AcquisitionService>().getAcquisitionViewModel(
            ref
        ) as EcgAcquisitionViewModel
    }
    factory<MonitorAcquisitionViewModel> { (ref: RecordRef) ->
        get<AcquisitionService>().getAcquisitionViewModel(
            ref
        ) as MonitorAcquisitionViewModel
    }
    factory<NibpAcquisitionViewModel> { (ref: RecordRef) ->
        get<AcquisitionService>().getAcquisitionViewModel(
            ref
        ) as NibpAcquisitionViewModel
    }
    // requireNotNull throws IllegalArgumentException if the ref has no handler, the handler has no
    // controller value yet, or no controller module is a capno module. Otherwise the first capno
    // module is used.
    factory<CapnoZeroingViewModel> { (ref: RecordRef) ->
        DeviceCapnoZeroingViewModel(
            requireNotNull(
                get<AcquisitionService>().getAcquisitionHandler(
                    ref
                )?.acquisitionController?.value?.modules?.filterIsInstance<CapnoAcquisitionControllerModule>()
                    ?.firstOrNull()
            )
        )
    }
}
