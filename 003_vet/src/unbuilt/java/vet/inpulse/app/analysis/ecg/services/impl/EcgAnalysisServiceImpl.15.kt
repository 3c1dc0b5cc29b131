package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.uuid.Uuid
import org.koin.core.component.KoinComponent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.miroza.core.util.EcgLeadCalculation

class EcgAnalysisServiceImpl(
    private val delegate: NotificationProducer<EcgAnalysisHandlerNotification>,
) : EcgAnalysisService,
    NotificationProducer<EcgAnalysisHandlerNotification> by delegate,
    KoinComponent {

    private fun applyCorrections(
        d1: FloatArray,
        d2: FloatArray,
        corrections: List<ElectrodeInversionCorrectionType>,
    ): CorrectedDerivations {
        // The inputs are copied because negate writes in place, so the caller's arrays are never
        // changed.
        var d1Data = d1.copyOf()
        var d2Data = d2.copyOf()

        // Writes the negated source values into destination, over the destination's length.
        fun negate(source: FloatArray, destination: FloatArray) {
            for (i in destination.indices) {
                destination[i] = -source[i]
            }
        }

        // Corrections run in list order, each acting on the result of the one before, so the third
        // lead is rebuilt from the current arrays on every pass. For example, two LA_LL entries
        // swap and then swap back, leaving the leads as given.
        corrections.forEach { correction ->
            val d3 = expandDerivation(d1Data, d2Data) { left, right ->
                EcgLeadCalculation.calculaBipolarD3(left, right)
            }
            when (correction) {
                ElectrodeInversionCorrectionType.RA_LA -> {
                    negate(d1Data, d1Data)
                    d2Data = d3
                }

                ElectrodeInversionCorrectionType.RA_LL -> {
                    // negate loops over d1Data's length, so d3 must be at least that long.
                    negate(d3, d1Data)
                    negate(d2Data, d2Data)
                }

                ElectrodeInversionCorrectionType.LA_LL -> {
                    // This swaps references only; no samples are copied.
                    val temp = d1Data
                    d1Data = d2Data
                    d2Data = temp
                }
            }
        }

        return CorrectedDerivations(d1Data, d2Data)
    }

    // Copies a page state with a new status and page index, keeping its key unless a new one is given.
    private fun EcgReportPageViewState.copy(
        status: EcgReportPageViewState.Status,
        page: Int,
        newKey: Uuid? = null,
    ): EcgReportPageViewState {

        // Inside each branch the smart cast makes copy resolve to the subtype's own member copy,
        // not to this extension, so there is no recursion.
        return when (this) {
            is EcgReportPageViewState.CoverPage -> {
                // These arguments are positional, so this call depends on CoverPage declaring
                // page, status and key in that order.
                copy(
                    page,
                    status,
                    newKey ?: key,
                )
            }

            is EcgReportPageViewState.Waveform.MiniHolter -> {
                copy(
                    page = page,
                    status = status,
                    key = newKey ?: key,
                )
            }

            is EcgReportPageViewState.Waveform.Parallel -> {
                copy(
                    page = page,
                    status = status,
                    key = newKey ?: key,
                )
            }

            is EcgReportPageViewState.Hrv -> copy(
                page = page,
                status = status,
                key = newKey ?: key,
            )
        }
    }

    /**
     * Carries both corrected leads out of applyCorrections as one value.
     */
    private data class CorrectedDerivations(
        val d1: FloatArray,
        val d2: FloatArray,
    )
}
