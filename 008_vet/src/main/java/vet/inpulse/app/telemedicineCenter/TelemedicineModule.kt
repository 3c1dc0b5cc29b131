/*
 * Sets up dependency injection for the telemedicine feature as a Koin module, plus a logger
 * registration for it. The service is bound to its interface and gets its collaborators from the
 * container. Its folders and file system come from the settings passed in. List view models are
 * shared single instances. Detail view models are built per key through keyedFactory.
 */
package vet.inpulse.app.telemedicineCenter

import kotlin.uuid.Uuid
import org.koin.core.module.Module
import org.koin.dsl.module
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.viewModels.TelemedicineViewModel
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.TelemedicineObjectStorageEcgAnalysisDownloader
import vet.inpulse.app.shared.analysis.downloader.recordData.TelemedicineIncloudRecordDataDownloader
import vet.inpulse.app.shared.analysis.downloader.recordData.objectStorage.TelemedicineObjectStorageRecordDataDownloader
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.analysis.ecg.service.EcgAnalysisStarter
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.app.telemedicineCenter.service.impl.IncloudTelemedicineService
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportDetailViewModel
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportsListViewModel
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestDetailViewModel
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestsListViewModel
import vet.inpulse.core.client.apis.datasync.DataFileUploaderApi
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerModule
import vet.inpulse.app.shared.utils.keyedFactory

/**
 * This is a top-level val, so the registration runs once, when this file's properties are first
 * initialized.
 */
val telemedicineLogModule: LoggerModule = InpulseLogger.register("Telemedicine")

/**
 * The settings are captured by the lambdas below and read only when the service is first resolved,
 * not when the module is built.
 */
fun telemedicineModules(settings: InpulseSettings): Module = module {
    single { TelemedicineViewModel() }

    // Bound as the interface, so consumers ask for TelemedicineService. Each get must be satisfied
    // by another loaded module, or resolution fails on first request.
    single<TelemedicineService> {
        IncloudTelemedicineService(
            api = get<IncloudApi>(),
            authManager = get<AuthenticationManager>(),
            dataFileUploader = get<DataFileUploaderApi>(),
            incloudRecordDataDownloader = get<TelemedicineIncloudRecordDataDownloader>(),
            objectStorageRecordDataDownloader = get<TelemedicineObjectStorageRecordDataDownloader>(),
            incloudEcgAnalysisDownloader = get<TelemedicineObjectStorageEcgAnalysisDownloader>(),
            fileCache = get<EcgAnalysisFileCache>(),
            ecgAnalysisStarter = get<EcgAnalysisStarter>(),
            reportsFolder = settings.ecgReportsTelemedFolder,
            recordDataFolder = settings.recordDataTelemedFolder,
            fileSystem = settings.fileSystem
        )
    }

    // Single, so every screen shares one list instance and its state for the container's lifetime.
    single { TelemedicinePendingReportRequestsListViewModel() }
    // One detail view model per report id
    keyedFactory { TelemedicinePendingReportRequestDetailViewModel(it as Uuid) }

    single { TelemedicineFinishedRemoteReportsListViewModel() }
    // The key must be a Uuid, or the cast throws ClassCastException.
    keyedFactory { TelemedicineFinishedRemoteReportDetailViewModel(it as Uuid) }
}
