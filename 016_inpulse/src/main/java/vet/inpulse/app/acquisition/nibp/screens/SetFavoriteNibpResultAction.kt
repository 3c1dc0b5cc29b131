package vet.inpulse.app.acquisition.nibp.screens

import kotlin.uuid.Uuid
import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel

/**
 * Marks the NIBP measurement with the given UUID as favorite; the UUID may be null.
 */
internal class SetFavoriteNibpResultAction(
    private val viewModel: NibpAcquisitionViewModel,
) : (Uuid?) -> Unit {

    /**
     * A null UUID is forwarded unchanged, so callers may pass null to this action.
     */
    override fun invoke(measurementId: Uuid?) {
        viewModel.setFavoriteNibpResult(measurementId)
    }
}
