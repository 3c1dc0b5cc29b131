/*
 * Emits the whole list of page images to a flow collector as one value, neither sorted nor copied.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState.PageAsImage

internal suspend fun FlowCollector<List<PageAsImage>>.emitPageStates(pages: List<PageAsImage>) =
    emit(pages)
