/*
 * Sends the whole page-image list to a producer's channel as one element, suspending while the
 * channel cannot accept it.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState.PageAsImage

internal suspend fun ProducerScope<List<PageAsImage>>.sendPageStates(pages: List<PageAsImage>) =
    send(pages)
