/*
 * Converts the service's generated PDF report pages into page images, keeps a page order the user
 * can change, and offers select, delete, move, regenerate and save-as-image actions over the
 * ordered images. Each emission of PDF page states is folded by a scan that reuses images with the
 * same page id and data hash and converts the other pages in parallel. New page ids are appended
 * to the order flow, which the service's loaded order can also rewrite. Combining the images with
 * that order gives the list the UI indexes into, and each index-based action maps an index back to
 * a page id through it.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.charts

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import okio.Buffer
import okio.FileSystem
import okio.Path
import okio.buffer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPageImageState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.utils.copyToTemporaryFileIfWindowsAndOpen
import vet.inpulse.app.shared.utils.indexOfFirstOrNull
import vet.inpulse.core.pdfBuilder.imageRenderer.PdfToImageConverter
import vet.inpulse.shared.models.PageOrientation
import kotlin.uuid.Uuid

/**
 * Every flow and job here runs in the injected scope; both derived flows start eagerly, so they
 * run from construction on.
 */
internal class EcgAnalysisReportChartsViewModelImpl(
    private val service: EcgAnalysisService,
    private val pdfToImageConverter: PdfToImageConverter,
    private val scope: CoroutineScope,
    private val fileSystem: FileSystem,
    private val tempDataFolder: Path,
    notificationProducer: NotificationProducer<EcgAnalysisViewModelNotifications> = DefaultNotificationProducer<EcgAnalysisViewModelNotifications>()
) : EcgAnalysisReportChartsViewModel, NotificationProducer<EcgAnalysisViewModelNotifications> by notificationProducer, KoinComponent {

    private val logger = analysisLogModule.getLogger(this::class)
    /**
     * Resolved from Koin on first use, which is only in saveAsImage after a successful write.
     */
    private val resourceOpener: ResourceOpener by inject()
    /**
     * Indexes imagePageStates, not report pages, so one page that renders to several images spans
     * several values.
     */
    override val selectedPageIndex = MutableStateFlow<Int?>(null)
    override val savingImage = MutableStateFlow(false)

    /**
     * Written by the scan's append step, by updatePdfPagesOrder, and by deletePage and movePage,
     * each through an atomic update.
     */
    private val pdfPagesOrderFlow = MutableStateFlow<PersistentList<Uuid>>(persistentListOf())

    /**
     * A new comparator is built for each emission, so pages are sorted by the order at that
     * moment, and pages not yet ordered keep their incoming order.
     */
    private val unorderedImagePageStates = service.ecgReportPdfPageStates.scan(emptyList<EcgReportPageImageState>()) { previous, pdfStates ->
        val newImages = pdfStates.sortedWith(PdfPageOrderComparator(this)).map { pdf ->
            scope.async {
                // previous is the last flattened result, so images for a page with an unchanged
                // hash are reused instead of converted again.
                loadImageStates(pdf, previous, this@EcgAnalysisReportChartsViewModelImpl)
            }
        }

        newImages.awaitAll().flatten()
    }.onEach { newImagePageStates ->
        // Append ids of newly seen pages to the end of the current order
        val selectedPageIds = newImagePageStates.map { it.viewPage.id }.toSet()
        // Example: order [A,B] and images of pages B, C and C give the set {B,C} and the order
        // [A,B,C]. Ids that vanish from the images stay in the order until deletePage removes
        // them.
        pdfPagesOrderFlow.update {
            selectedPageIds.fold(it) { acc, id ->
                if (!acc.contains(id)) {
                    acc.add(id)
                } else acc
            }
        }

        // scan emits its empty seed first, so this also runs before any page exists and sets the
        // selection to 0; a selection already made is kept.
        selectedPageIndex.update { it ?: 0 }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Re-sorts whenever the images or the order change, so a move or delete reorders the list
     * without converting again.
     */
    override val imagePageStates = combine(
        unorderedImagePageStates,
        pdfPagesOrderFlow
    ) { imagePageStates, pdfPagesOrder ->
        orderImagePageStates(imagePageStates, pdfPagesOrder)
    }.stateIn(scope, SharingStarted.Eagerly, listOf())

    /**
     * toSet keeps list order, which PdfPageOrderComparator needs when turning it back into a list.
     */
    override val pdfPagesOrder: Set<Uuid>
        get() = pdfPagesOrderFlow.value.toSet()

    init {
        // Each loaded order is merged into the current one, so pages it does not list keep their
        // place after the listed ones.
        scope.launch {
            service.loadedPdfOrder.collect { imageOrder ->
                pdfPagesOrderFlow.updatePdfPagesOrder(imageOrder, this@EcgAnalysisReportChartsViewModelImpl)
            }
        }
    }

    override fun selectPage(index: Int) {
        logger.d { "Select pdf page $index" }
        selectedPageIndex.update { index }
    }

    override fun deletePage(index: Int) {
        logger.d { "Delete pdf page on index $index" }
        // An out-of-range index resolves to null and the call does nothing.
        val pdfId = getPagePdfIdFromPageImageIndex(index)?: return
        pdfPagesOrderFlow.update { it.remove(pdfId) }
        service.deleteEcgReportPdfPage(pdfId)
        // If the deleted page was selected, the page before it is selected, or index 0 when the
        // first page was deleted. A selection after the deleted page moves down by one.
        if (selectedPageIndex.value == index) {
            // Example: with 2 selected, deleting 2 selects 1; with 0 selected, deleting 0 keeps 0;
            // with 4 selected, deleting 2 gives 3.
            val newIndex = (index - 1).coerceAtLeast(0)
            selectedPageIndex.update { newIndex }
        } else {
            selectedPageIndex.update { selected -> if (selected != null && selected > index) selected - 1 else selected }
        }
    }

    override fun tryGeneratePageAgain(index: Int) {
        logger.d { "Try generate pdf page on index $index" }
        val pdfId = getPagePdfIdFromPageImageIndex(index)?: return
        // The new status reaches the images only through the service's page state flow.
        service.tryGeneratePdfPageAgain(pdfId)
    }

    override fun movePage(fromIndex: Int, toIndex: Int) {
        logger.d { "Move pdf page from $fromIndex to $toIndex" }
        val fromPdfId = getPagePdfIdFromPageImageIndex(fromIndex)?: return
        // Both indices go through the displayed image list, so dropping onto another image of the
        // same page gives the same id and stops below.
        val toPdfId = getPagePdfIdFromPageImageIndex(toIndex)?: return

        if (fromPdfId == toPdfId) return

        pdfPagesOrderFlow.update {
            // update is inline, so these returns leave movePage and the order is not changed; the
            // inner it is each element, shadowing the list.
            val fromPdfIndex = it.indexOfFirstOrNull { it == fromPdfId }?: return
            val toPdfIndex = it.indexOfFirstOrNull { it == toPdfId }?: return
            if (fromPdfIndex == toPdfIndex) return

            // it is the unchanged persistent list, so it[fromPdfIndex] still reads the moved id.
            // Example: moving A onto C in [A,B,C] gives [B,C] then [B,C,A]; moving C onto A gives
            // [A,B] then [C,A,B].
            it.removeAt(fromPdfIndex).add(toPdfIndex, it[fromPdfIndex])
        }
    }

    override fun saveAsImage(byteArray: ByteArray, outputPath: Path) {
        scope.launch {
            savingImage.update { true }
            try {
                fileSystem.sink(outputPath).buffer().use { buffer ->
                    buffer.write(byteArray)
                }
                emitNotification(EcgAnalysisViewModelNotifications.PdfPageSavedAsImage)
                // An exception while opening the file still sends the failure notification, after
                // the success one was already sent.
                resourceOpener.copyToTemporaryFileIfWindowsAndOpen(outputPath, tempDataFolder, fileSystem)
            } catch (e: Exception) {
                logger.d { "Failed to save pdf page as image. Error: ${e.message}" }
                emitNotification(EcgAnalysisViewModelNotifications.FailedToSavePdfPageAsImage)
            } finally {
                savingImage.update { false }
            }
        }
    }

    private fun getPagePdfIdFromPageImageIndex(index: Int): Uuid? {
        // Reads the current ordered list, so indices follow the order the UI was last given.
        return imagePageStates.value.getOrNull(index)?.viewPage?.id
    }

    /**
     * Called from loadImageStates; returns one Generated state per rendered page, or a single
     * Error state when conversion fails.
     */
    internal suspend fun convertPdfToImage(pdf: ByteArray, viewPage: EcgReportViewPage, dataHash: String): List<EcgReportPageImageState> {
        val viewPageId = viewPage.id
        logger.d { "converting pdf page $viewPageId to image" }

        // One buffer is created per rendered page of the pdf
        val pageBuffers = mutableListOf<Buffer>()

        val imageResult = withContext(AppDispatchers.io) {
            pdfToImageConverter.convertPdfPagesToImages(
                data = pdf,
                pageOrientation = PageOrientation.PORTRAIT,
                pageOutput = {
                    Buffer().also {
                        // Each buffer the converter asks for is kept here so it can be read after
                        // the converter returns.
                        pageBuffers.add(it)
                    }
                },
            )
        }

        if (imageResult.isFailure) {
            imageResult.exceptionOrNull()?.let { ex ->
                logger.e(ex) { "failed to convert page $viewPageId to image" }
            }
            // Buffers made before the failure are closed unread.
            pageBuffers.forEach { it.close() }
            return listOf(
                EcgReportPageImageState(
                    id = viewPageId,
                    viewPage = viewPage,
                    dataHash = dataHash,
                    status = EcgReportPdfStatus.Error.Generic(
                        message = "Failed to convert page $viewPageId to image"
                    )
                )
            )
        } else {
            // Only the first image carries the page id; later ones get random ids, but all share
            // viewPage, which ordering and lookups use. A success with no pages returns an empty
            // list, so the next emission converts again.
            return pageBuffers.mapIndexed { index, buffer ->
                val imageState = EcgReportPageImageState(
                    id = if (index == 0) viewPageId else Uuid.random(),
                    viewPage = viewPage,
                    dataHash = dataHash,
                    status = EcgReportPdfStatus.Generated(buffer.use { it.readByteArray() })
                )

                imageState
            }
        }
    }
}

/**
 * Orders page states by the current page order of [viewModel]; pages not in that order come last,
 * in their incoming order.
 */
private class PdfPageOrderComparator(
    private val viewModel: EcgAnalysisReportChartsViewModelImpl,
) : Comparator<EcgReportPagePdfState> {
    /**
     * Taken once, so this comparator sorts by the order as it stood when the scan step began.
     */
    private val order = viewModel.pdfPagesOrder.toList()

    override fun compare(a: EcgReportPagePdfState, b: EcgReportPagePdfState): Int =
        positionOf(a).compareTo(positionOf(b))

    /**
     * Unknown ids all get Int.MAX_VALUE and tie, and the stable sort keeps their incoming order.
     */
    private fun positionOf(state: EcgReportPagePdfState): Int =
        order.indexOf(state.viewPage.id).let { if (it < 0) Int.MAX_VALUE else it }
}

/**
 * The images of one report page. A generated page whose images were already converted from the same
 * data (same hash) keeps those images; a generated page with new data is converted again; a page
 * still generating or failed gives one image state carrying its status.
 */
private suspend fun loadImageStates(
    pdf: EcgReportPagePdfState,
    previous: List<EcgReportPageImageState>,
    viewModel: EcgAnalysisReportChartsViewModelImpl,
): List<EcgReportPageImageState> {
    val status = pdf.status
    if (status !is EcgReportPdfStatus.Generated) {
        return listOf(EcgReportPageImageState(pdf.viewPage.id, pdf.viewPage, pdf.dataHash, status))
    }
    // Only Generated images are reused, so a page whose last conversion gave an Error state is
    // converted again even with the same hash.
    val converted = previous.filter {
        it.viewPage.id == pdf.viewPage.id && it.dataHash == pdf.dataHash && it.status is EcgReportPdfStatus.Generated
    }
    return converted.ifEmpty { viewModel.convertPdfToImage(status.data, pdf.viewPage, pdf.dataHash) }
}

/**
 * Images sorted by the position of their page in [pdfPagesOrder]; images of pages not in the order
 * come last. The sort is stable, so the images of one page keep their order.
 */
private fun orderImagePageStates(
    imagePageStates: List<EcgReportPageImageState>,
    pdfPagesOrder: PersistentList<Uuid>,
): List<EcgReportPageImageState> =
    imagePageStates.sortedBy { image ->
        pdfPagesOrder.indexOf(image.viewPage.id).let { if (it < 0) Int.MAX_VALUE else it }
    }

/**
 * Takes in a page order loaded by the service: its pages come first, in the loaded order, followed
 * by the pages of the current order that it does not list.
 */
@Suppress("UNUSED_PARAMETER")
private fun MutableStateFlow<PersistentList<Uuid>>.updatePdfPagesOrder(
    loadedOrder: List<Uuid>,
    viewModel: EcgAnalysisReportChartsViewModelImpl,
) {
    // Example: loaded [C,A] and current [A,B,C,D] give [C,A,B,D].
    update { current ->
        (loadedOrder + current.filterNot { it in loadedOrder }).toPersistentList()
    }
}
