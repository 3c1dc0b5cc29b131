/*
 * Wraps the mini-holter view model as a (SizeAndDensity) -> Unit callback, forwarding each
 * size-and-density value to updateViewInfo without altering it.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.miniholter.EcgAnalysisMiniHolterViewModel
import vet.inpulse.app.shared.utils.SizeAndDensity

internal class MiniHolterViewInfoUpdater(
    private val viewModel: EcgAnalysisMiniHolterViewModel,
) : (SizeAndDensity) -> Unit {
    override fun invoke(viewInfo: SizeAndDensity) {
        viewModel.updateViewInfo(viewInfo)
    }
}
