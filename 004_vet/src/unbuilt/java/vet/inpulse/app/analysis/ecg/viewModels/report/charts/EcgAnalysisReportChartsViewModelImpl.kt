/*
 * Turns the ECG analysis service's report pages into screen state and passes page edits on to that
 * service. Pages are collected eagerly in the given scope, and each emission gives a null
 * selection the default of 0. Deleting keeps the selection in step with the remaining pages.
 * Saving writes image bytes to disk in a coroutine, raises the saving flag around the work and
 * reports the outcome as a notification.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.charts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import okio.buffer
import okio.use
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.utils.copyToTemporaryFileIfWindowsAndOpen

class EcgAnalysisReportChartsViewModelImpl(
    private val service: EcgAnalysisService,
    private val scope: CoroutineScope,
    private val fileSystem: FileSystem,
    private val tempDataFolder: Path,
    notificationProducer: NotificationProducer<EcgAnalysisViewModelNotifications> = DefaultNotificationProducer()
) : EcgAnalysisReportChartsViewModel,
    NotificationProducer<EcgAnalysisViewModelNotifications> by notificationProducer,
    KoinComponent {

    private val logger = analysisLogModule.getLogger(this::class)

    private val resourceOpener: ResourceOpener by inject()

    /**
     * Null until the first page list arrives; after that it is set by the pages flow, selectPage
     * and deletePage.
     */
    private val selectedPageIndexFlow = MutableStateFlow<Int?>(null)
    private val savingImageFlow = MutableStateFlow(false)

    /**
     * Every emission, even an empty list, turns a null selection into 0 and leaves an existing one
     * untouched; Eagerly makes this run from construction, not only once the UI starts collecting.
     */
    override val pages = service.ecgReportPageStates.onEach {
        selectedPageIndexFlow.update { index ->
            index ?: 0
        }
    }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = emptyList()
    )

    override val selectedPageIndex = selectedPageIndexFlow
    override val savingImage = savingImageFlow

    /**
     * Takes the index as given, without checking it against the current page count.
     */
    override fun selectPage(index: Int) = selectedPageIndexFlow.update { index }

    override fun deletePage(index: Int) {
        service.deleteEcgReportPage(index)
        // A deleted selected page moves the selection to the previous page or 0 (deleting
        // page 0 keeps index 0); deleting an earlier page shifts the selection down by one.
        selectedPageIndexFlow.update { selected ->
            when {
                selected == null -> null
                selected == index -> (index-1).coerceAtLeast(0)
                selected > index -> selected - 1
                else -> selected
            }
        }
    }

    override fun tryGeneratePageAgain(index: Int) = service.tryGeneratePageAgain(index)

    override fun movePage(fromIndex: Int, toIndex: Int) =
        service.moveEcgReportPage(fromIndex, toIndex)

    override fun saveAsImage(byteArray: ByteArray, outputPath: Path) {
        val dest = outputPath
        // Returns at once; the write runs in scope, and callers follow its progress through
        // savingImage and the notifications.
        scope.launch {
            savingImageFlow.update { value -> true }
            try {
                fileSystem.sink(dest).buffer().use { sink -> sink.write(byteArray) }
                // Sent before the open step, so an exception while opening also emits the failure
                // notification after this success one.
                emitNotification(EcgAnalysisViewModelNotifications.PdfPageSavedAsImage)

                // Copy to temporary folder and open it if Windows
                resourceOpener.copyToTemporaryFileIfWindowsAndOpen(dest, tempDataFolder, fileSystem)
            } catch (e: Exception) {
                logger.d { "Failed to save pdf page as image. Error: ${e.message}" }
                emitNotification(EcgAnalysisViewModelNotifications.FailedToSavePdfPageAsImage)
            } finally {
                // Runs after success and after an exception alike, so the flag always drops back
                // to false when the coroutine ends.
                savingImageFlow.update { value -> false }
            }
        }
    }
}
