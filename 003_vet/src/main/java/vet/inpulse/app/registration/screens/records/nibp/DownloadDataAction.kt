/*
 * Gives the view model's downloadData the no-argument callback shape, so a button can take it
 * directly as its click handler.
 */
package vet.inpulse.app.registration.screens.records.nibp

import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel

internal class DownloadDataAction(
    private val viewModel: NibpRecordProfileViewModel
): () -> Unit {
    /**
     * Each call triggers downloadData once and returns its result.
     */
    override fun invoke() = viewModel.downloadData()
}
