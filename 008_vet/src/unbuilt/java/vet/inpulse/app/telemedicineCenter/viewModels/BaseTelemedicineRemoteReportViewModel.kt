/*
 * Screen model for one remote telemedicine report request. It watches the request record through
 * the telemedicine service, derives display state from it, and runs the send, start-analysis and
 * PDF export actions. Every derived flow reads from reportRequestDTO and starts eagerly in
 * screenModelScope, so each one holds its null or default value until the first record arrives.
 * The actions read reportRequestDTO.value and throw if they are called before that record exists.
 * Failures are reported as notifications through the delegated NotificationProducer, and progress
 * flags are exposed only as read-only StateFlows.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import okio.buffer
import okio.Path
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.viewModels.records.ecg.ReportDetailsInfo
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.utils.copyToTemporaryFileIfWindowsAndOpen
import vet.inpulse.app.telemedicineCenter.service.BuildPdfResult
import vet.inpulse.app.telemedicineCenter.service.SendReportResult
import vet.inpulse.app.telemedicineCenter.service.StartAnalysisResult
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.app.telemedicineCenter.telemedicineLogModule
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.miroza.core.util.timeInterval

/**
 * Notification emission is delegated to the constructor's producer, which defaults to a
 * DefaultNotificationProducer, so subclasses and tests can supply their own.
 */
abstract class BaseTelemedicineRemoteReportViewModel(
  requestedReportId: Uuid,
  notificationProducer: NotificationProducer<BaseTelemedicineRemoteReportNotification> = DefaultNotificationProducer()
) : ScreenModel, NotificationProducer<BaseTelemedicineRemoteReportNotification> by notificationProducer, KoinComponent {

  protected val logger = telemedicineLogModule.getLogger(this::class)

  protected val telemedService: TelemedicineService by inject()
  private val stringsRepository: StringsRepository by inject()
  private val staticData: StaticDataDBConnector by inject()
  private val authManager: AuthenticationManager by inject()
  private val fileCache: EcgAnalysisFileCache by inject()
  private val resourceOpener: ResourceOpener by inject()
  private val appSettings: InpulseSettings by inject()
  private val httpClient: HttpClient by inject()


  /**
   * Kotlin runs property initializers top to bottom, and the flows below pass this property to
   * their builders. It must therefore stay declared above them, or they would receive it before it
   * is set. It holds null until the service emits the first record.
   */
  val reportRequestDTO = telemedService.observeIncloudTelemedicineReportRequestDTO(requestedReportId).stateIn(screenModelScope, SharingStarted.Eagerly, null)

  val isLockedForMe = lockedForMeFlow(
    reportRequestDTO = reportRequestDTO,
    authManager = authManager
  ).stateIn(screenModelScope, SharingStarted.Eagerly, false)

  val isCanceled = canceledFlow(
    reportRequestDTO = reportRequestDTO
  ).stateIn(screenModelScope, SharingStarted.Eagerly, false)

  val organizationName = organizationNameFlow(
    reportRequestDTO = reportRequestDTO
  ).stateIn(screenModelScope, SharingStarted.Eagerly, null)

  val examDateTime = examDateTimeFlow(
    reportRequestDTO = reportRequestDTO
  ).stateIn(screenModelScope, SharingStarted.Eagerly, null)

  val patientName = patientNameFlow(
    reportRequestDTO = reportRequestDTO
  ).stateIn(screenModelScope, SharingStarted.Eagerly, null)

  /**
   * This passes the screen model itself while the constructor is still running. Any property
   * declared below this line is not yet initialized when reportDetailsInfoFlow is called.
   */
  val reportDetailsInfo: StateFlow<ReportDetailsInfo> = reportDetailsInfoFlow(
    reportRequestDTO = reportRequestDTO,
    viewModel = this
  ).stateIn(screenModelScope, SharingStarted.Eagerly, ReportDetailsInfo())

  val cancelReason = cancelReasonFlow(
    reportRequestDTO = reportRequestDTO
  ).stateIn(screenModelScope, SharingStarted.Eagerly, TelemedicineReportRequestCancelReason.UNKNOWN)

  val requestDate = requestDateFlow(
    reportRequestDTO = reportRequestDTO
  ).stateIn(screenModelScope, SharingStarted.Eagerly, null)

  /**
   * These three are taken directly from the service instead of being derived from this request's
   * record.
   */
  val ecgReportPdfState = telemedService.buildPdfState
  val recordDataDownloadProgress = telemedService.recordDataDownloadProgress
  val analysisDownloadProgress = telemedService.analysisDownloadProgress

  private val _hasLocalAnalysis = MutableStateFlow(false)
  val hasLocalAnalysis = _hasLocalAnalysis.asStateFlow()

  private val _isSendingReportInProgress = MutableStateFlow(false)
  val isSendingReportInProgress = _isSendingReportInProgress.asStateFlow()

  private val _isExportingPdfInProgress = MutableStateFlow(false)
  val isExportingPdfInProgress = _isExportingPdfInProgress.asStateFlow()

  fun sendReport(message: String) {
    // requireNotNull throws IllegalArgumentException on the caller's thread, before any coroutine
    // starts, if the record has not loaded yet.
    val reportRequestDTO = requireNotNull(reportRequestDTO.value)

    screenModelScope.launch {
      _isSendingReportInProgress.update { true }
      val result = telemedService.sendReport(
        reportRequestId = reportRequestDTO.id,
        remoteTelemedicineCenterId = reportRequestDTO.telemedicineCenterId,
        reportMessage = message
      )

      // The flag is cleared only for the Success and Failed results. Any other SendReportResult
      // subtype leaves it true.
      if (result is SendReportResult.Success) {
        _isSendingReportInProgress.update { false }
      }

      if (result is SendReportResult.Failed) {
        emitNotification(BaseTelemedicineRemoteReportNotification.FailedToSendReport(result))
        _isSendingReportInProgress.update { false }
      }
    }
  }

  fun startAnalysis() {
    val reportRequestDTO = requireNotNull(reportRequestDTO.value)

    screenModelScope.launch {
      val result = telemedService.startAnalysis(
        reportRequestId = reportRequestDTO.id
      )

      // Only a failure produces feedback here. A successful start is left to show up through the
      // observed record.
      if (result is StartAnalysisResult.Failed) {
        emitNotification(BaseTelemedicineRemoteReportNotification.FailedToStartAnalysis(result))
      }
    }
  }

  fun exportPdf(pdfPath: Path) {
    val reportRequestDTO = requireNotNull(reportRequestDTO.value)
    // A non-null reportUrl means a finished report PDF already exists remotely and is downloaded
    // as-is. A null reportUrl falls through to buildEcgReportPdf, which builds the PDF locally.
    val reportUrl = reportRequestDTO.reportUrl

    if (reportUrl != null) {
      screenModelScope.launch(Dispatchers.IO) {
        try {
          // The flag is set inside the try block so that the finally block clears it on success,
          // on failure and on cancellation alike.
          _isExportingPdfInProgress.update { true }
          // The whole response body is read into memory before anything is written. A failed
          // request therefore never leaves a partially written file behind.
          val bytes: ByteArray = httpClient.get(reportUrl).readRawBytes()
          // Writing goes through the settings' okio FileSystem, which starts the file from the
          // beginning and replaces any existing file at pdfPath.
          appSettings.fileSystem.sink(pdfPath).buffer().use { it.write(bytes) }
          openPdf(pdfPath)
        } catch (e: Exception) {
          logger.e(e) { "Failed to download report PDF from $reportUrl" }
          // A download or write failure is logged with its URL, and the user gets a single
          // notification that carries no detail about the cause.
          emitNotification(BaseTelemedicineRemoteReportNotification.FailedToDownloadReportPdf)
        } finally {
          _isExportingPdfInProgress.update { false }
        }
      }
    } else {
      buildEcgReportPdf(pdfPath)
    }
  }

  /**
   * This is also reachable directly, not only through exportPdf. It always builds a local PDF,
   * even when the record has a reportUrl.
   */
  fun buildEcgReportPdf(pdfPath: Path) {
    val reportRequestDTO = requireNotNull(reportRequestDTO.value)

    screenModelScope.launch(AppDispatchers.io) {
      try {
        _isExportingPdfInProgress.update { true }

        val result = telemedService.buildEcgReportPdf(
          reportRequestId = reportRequestDTO.id,
          pdfPath = pdfPath
        )

        // Because the when is exhaustive over BuildPdfResult, adding a new result subtype forces
        // this branch list to be updated.
        when (result) {
          is BuildPdfResult.Failed -> {
            emitNotification(BaseTelemedicineRemoteReportNotification.FailedToBuildPdf(result))
          }

          is BuildPdfResult.Success -> {
            openPdf(pdfPath)
          }
        }
      } finally {
        _isExportingPdfInProgress.update { false }
      }
    }
  }

  /**
   * An error while opening the PDF is only logged, not notified. The file has already been written
   * by then, so the export still counts as complete.
   */
  private suspend fun openPdf(pdfPath: Path) {
    try {
      copyToTemporaryFileIfWindowsAndOpen(
        resourceOpener = resourceOpener,
        file = pdfPath,
        tempDir = appSettings.tempData,
        fileSystem = appSettings.fileSystem
      )
    } catch (e: Exception) {
      logger.e(e) { "Failed to open PDF at $pdfPath" }
    }
  }

  init {

    // Polls every second whether the ECG analysis of this request is cached locally
    screenModelScope.timeInterval(1.seconds) {
      // While the record is still null, ticks do nothing. For example, if the record arrives at
      // 2.5 s, the 3 s tick is the first to check the cache. The JSON is reloaded on every tick,
      // so the flag follows the cache: it becomes true once the file exists and false again if the
      // file disappears.
      reportRequestDTO.value?.id?.let { id ->
        val ecgAnalysisJson = fileCache.loadEcgAnalysisJson(id)

        _hasLocalAnalysis.update {
          ecgAnalysisJson != null
        }
      }
    }
  }
}
