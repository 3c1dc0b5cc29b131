/*
 * Wraps the view model's setFavoriteNibpResult as a callback that takes a nullable Uuid, so the
 * screen can mark one result as favourite.
 */
package vet.inpulse.app.registration.screens.records.nibp

import kotlin.uuid.Uuid
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel

internal class SetFavoriteNibpResultAction(
    private val viewModel: NibpRecordProfileViewModel
): (Uuid?) -> Unit {
    /**
     * A null input is forwarded as is; the view model decides what null means.
     */
    override fun invoke(input: Uuid?) = viewModel.setFavoriteNibpResult(input)
}
