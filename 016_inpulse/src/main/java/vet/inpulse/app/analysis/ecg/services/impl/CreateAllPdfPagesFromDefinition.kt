package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.uuid.Uuid
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.convertToAnalysisWaveformMetadata
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.core.models.model.EcgAnalysis
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.models.model.EcgRhythmAnalysis
import vet.inpulse.core.models.model.FilterPipeline

/**
 * Proceed PDF pages creation by going through all pages in the definition.
 * Assemble all leaves parts (pages) and start their creation when all infos are available.
 * Emit the list of parts (pages) as soon as the first one is created with previous ones.
 */
internal suspend fun ProducerScope<List<EcgReportPagePdfState>>.createAllPdfPagesFromDefinition(
    manager: EcgReportPdfManagerImpl,
    ecgReport: EcgReport?,
    reportId: Uuid,
    recordInfos: EcgAnalysisRecordInfos,
    cardiologist: Cardiologist?,
    waveforms: List<AnalysisWaveform>,
) {

    // Page states keyed by page order: the cover uses its own order and chart pages use 1, 2, ...
    // from their index, so sorting the keys gives document order.
    val states = mutableMapOf<Int, EcgReportPagePdfState>()
    // Guards states, which is written from coroutines running on the computation dispatcher in
    // parallel; every read and write of the map must hold this lock. It is also a Mutex so that
    // snapshots are sent in the order they were taken.
    val statesLock = Mutex()

    // A null report or null analysis produces no pages and sends nothing; the producer then ends
    // without emitting.
    ecgReport
        ?.analysis
        ?.run {
            // Only V1 analyses are handled; any other variant falls through and sends nothing.
            when (this) {
                is EcgAnalysis.V1 -> {
                    // Each entry is a coroutine already started by async, so pages render
                    // concurrently while the list is still being built.
                    val deferredList = buildList {
                        // First page (cover) creation
                        add(
                            assembleAndBuildCoverPage(
                                manager = manager,
                                reportId = reportId,
                                recordInfos = recordInfos,
                                cardiologist = cardiologist,
                                ecgReport = ecgReport,
                                analysisDefinition = this@run,
                                statesLock = statesLock,
                                states = states,
                            ),
                        )

                        // Then all chart pages creations
                        if (this@run.waveforms.isNotEmpty()) {
                            // Computed once and shared by every chart page instead of per page.
                            val waveformsInfos = this@run.waveforms.convertToAnalysisWaveformMetadata()

                            // Chart pages are only scheduled when the analysis has waveforms; with
                            // none, only the cover is produced.
                            addAll(
                                assembleAndBuildChartPages(
                                    analysisDefinition = this@run,
                                    manager = manager,
                                    waveforms = waveforms,
                                    recordInfos = recordInfos,
                                    reportId = reportId,
                                    statesLock = statesLock,
                                    states = states,
                                    waveformsInfos = waveformsInfos,
                                    filters = this@run.filters,
                                    rhythmAnalysis = this@run.rhythmAnalysis,
                                ),
                            )
                        }
                    }

                    // Finally, wait for all page creations running in parallel
                    deferredList.awaitAll()
                }
            }
        }
}

/**
 * Update the pages index dedicated state and forward whole pages state as the [send] method one.
 */
private suspend fun ProducerScope<List<EcgReportPagePdfState>>.updateStatesAndSend(
    statesLock: Any,
    states: MutableMap<Int, EcgReportPagePdfState>,
    order: Int,
    state: EcgReportPagePdfState,
) {
    // The snapshot is taken inside the lock so a concurrent update cannot change the map while it
    // is copied and sorted. Sending happens outside the monitor because send can suspend and a held
    // monitor must not span a suspension; the mutex is held across send so snapshots go out in the
    // order they were taken.
    (statesLock as Mutex).withLock {
        val pages = synchronized(statesLock) {
            // A later state for the same order replaces the earlier one, so each page appears once in
            // the list.
            states[order] = state
            // Example: states at orders 2 and 0 give [state0, state2]; pages not yet reported are
            // absent, so list positions need not match page orders.
            states.toList().sortedBy { it.first }.map { it.second }
        }
        // Each update emits the full list of known pages, letting the collector replace its previous
        // view rather than merge deltas.
        send(pages)
    }
}

/**
 * Assemble parameters to build cover page creation dedicated function and start a new coroutine to create the page
 * parallel to other pages creations.
 */
private fun ProducerScope<List<EcgReportPagePdfState>>.assembleAndBuildCoverPage(
    manager: EcgReportPdfManagerImpl,
    reportId: Uuid,
    recordInfos: EcgAnalysisRecordInfos,
    cardiologist: Cardiologist?,
    ecgReport: EcgReport?,
    analysisDefinition: EcgAnalysis.V1,
    statesLock: Any,
    states: MutableMap<Int, EcgReportPagePdfState>,
): Deferred<Unit> = async(AppDispatchers.computation) {
    // The scope is passed as receiver so the manager can call updateStatesAndSend, an extension on
    // ProducerScope, through the emit reference.
    manager.buildCoverPage(
        reportId = reportId,
        recordInfos = recordInfos,
        cardiologist = cardiologist,
        ecgReport = ecgReport,
        analysisDefinition = analysisDefinition,
        emit = ::updateStatesAndSend,
        receiver = this@assembleAndBuildCoverPage,
        statesLock = statesLock,
        states = states,
    )
}

/**
 * Assemble parameters to build Mini-Holter page creation dedicated function and start a new coroutine to create the
 * page parallel to other pages creations.
 */
private fun ProducerScope<List<EcgReportPagePdfState>>.assembleAndBuildMiniHolterPage(
    manager: EcgReportPdfManagerImpl,
    page: EcgReportChartPage.Waveform.MiniHolter.V1,
    waveformsInfos: AnalysisWaveformsInfos,
    waveforms: List<AnalysisWaveform>,
    recordInfos: EcgAnalysisRecordInfos,
    filters: FilterPipeline?,
    reportId: Uuid,
    order: Int,
    statesLock: Any,
    states: MutableMap<Int, EcgReportPagePdfState>,
): Deferred<Unit> = async(AppDispatchers.computation) {
    // Runs inside the async coroutine, so a failure here surfaces when awaitAll is called and
    // cancels the sibling page coroutines in the same scope.
    manager.buildMiniHolterPage(
        page = page,
        waveformsInfos = waveformsInfos,
        waveforms = waveforms,
        recordInfos = recordInfos,
        filters = filters,
        reportId = reportId,
        order = order,
        emit = ::updateStatesAndSend,
        receiver = this@assembleAndBuildMiniHolterPage,
        statesLock = statesLock,
        states = states,
    )
}

/**
 * Assemble parameters to build parallel page creation dedicated function and start a new coroutine to create the page
 * parallel to other pages creations.
 */
private fun ProducerScope<List<EcgReportPagePdfState>>.assembleAndBuildParallelPage(
    manager: EcgReportPdfManagerImpl,
    page: EcgReportChartPage.Waveform.Parallel.V1,
    waveformsInfos: AnalysisWaveformsInfos,
    waveforms: List<AnalysisWaveform>,
    recordInfos: EcgAnalysisRecordInfos,
    filters: FilterPipeline?,
    reportId: Uuid,
    order: Int,
    statesLock: Any,
    states: MutableMap<Int, EcgReportPagePdfState>,
): Deferred<Unit> = async(AppDispatchers.computation) {
    // Same emit and lock wiring as the other page builders, so all pages share one states map.
    manager.buildParallelPage(
        page = page,
        waveformsInfos = waveformsInfos,
        waveforms = waveforms,
        recordInfos = recordInfos,
        filters = filters,
        reportId = reportId,
        order = order,
        emit = ::updateStatesAndSend,
        receiver = this@assembleAndBuildParallelPage,
        statesLock = statesLock,
        states = states,
    )
}

/**
 * Assemble parameters to build HRV page creation dedicated function and start a new coroutine to create the page
 * parallel to other pages creations.
 */
private fun ProducerScope<List<EcgReportPagePdfState>>.assembleAndBuildHrvPage(
    manager: EcgReportPdfManagerImpl,
    page: EcgReportChartPage.Hrv.V1,
    waveformsInfos: AnalysisWaveformsInfos,
    rhythmAnalysis: EcgRhythmAnalysis,
    recordInfos: EcgAnalysisRecordInfos,
    reportId: Uuid,
    order: Int,
    statesLock: Any,
    states: MutableMap<Int, EcgReportPagePdfState>,
): Deferred<Unit> = async(AppDispatchers.computation) {
    // HRV pages use the rhythm analysis and metadata but not the raw waveforms or filters.
    manager.buildHrvPage(
        rhythmAnalysis = rhythmAnalysis,
        waveformsInfos = waveformsInfos,
        page = page,
        recordInfos = recordInfos,
        reportId = reportId,
        order = order,
        emit = ::updateStatesAndSend,
        receiver = this@assembleAndBuildHrvPage,
        statesLock = statesLock,
        states = states,
    )
}

/**
 * Assemble parameters to build chart page (mini-holter, parallel or HRV) creation dedicated function and start a new
 * coroutine to create the page parallel to other pages creations.
 */
private fun ProducerScope<List<EcgReportPagePdfState>>.assembleAndBuildChartPages(
    analysisDefinition: EcgAnalysis.V1,
    manager: EcgReportPdfManagerImpl,
    waveforms: List<AnalysisWaveform>,
    recordInfos: EcgAnalysisRecordInfos,
    reportId: Uuid,
    statesLock: Any,
    states: MutableMap<Int, EcgReportPagePdfState>,
    waveformsInfos: AnalysisWaveformsInfos,
    filters: FilterPipeline?,
    rhythmAnalysis: EcgRhythmAnalysis,
): List<Deferred<Unit>> = analysisDefinition.chartPages.mapIndexed { index, page ->
    val order = index + 1
    // Exhaustive over the chart page variants; a new variant must get a branch here or this when
    // will no longer compile as an expression.
    when (page) {
        is EcgReportChartPage.Waveform.MiniHolter.V1 ->
            assembleAndBuildMiniHolterPage(
                manager = manager,
                page = page,
                waveformsInfos = waveformsInfos,
                waveforms = waveforms,
                recordInfos = recordInfos,
                filters = filters,
                reportId = reportId,
                order = order,
                statesLock = statesLock,
                states = states,
            )

        is EcgReportChartPage.Waveform.Parallel.V1 ->
            assembleAndBuildParallelPage(
                manager = manager,
                page = page,
                waveformsInfos = waveformsInfos,
                waveforms = waveforms,
                recordInfos = recordInfos,
                filters = filters,
                reportId = reportId,
                order = order,
                statesLock = statesLock,
                states = states,
            )

        is EcgReportChartPage.Hrv.V1 ->
            assembleAndBuildHrvPage(
                manager = manager,
                page = page,
                waveformsInfos = waveformsInfos,
                rhythmAnalysis = rhythmAnalysis,
                recordInfos = recordInfos,
                reportId = reportId,
                order = order,
                statesLock = statesLock,
                states = states,
            )
    }
}
