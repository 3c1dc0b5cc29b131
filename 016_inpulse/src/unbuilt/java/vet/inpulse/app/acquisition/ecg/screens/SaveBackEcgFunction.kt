/*
 * Exposes the view model's saveBackEcg as a no-argument function, one call per invocation.
 */
package vet.inpulse.app.acquisition.ecg.screens

import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel

internal class SaveBackEcgFunction(
    private val viewModel: EcgAcquisitionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.saveBackEcg()
    }
}
