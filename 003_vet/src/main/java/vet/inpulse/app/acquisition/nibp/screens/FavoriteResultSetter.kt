/*
 * Exposes the view model's favorite-result setter as a callback taking a nullable Uuid.
 */
package vet.inpulse.app.acquisition.nibp.screens

import kotlin.uuid.Uuid
import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel

fun favoriteResultSetter(viewModel: NibpAcquisitionViewModel): (Uuid?) -> Unit {
    return viewModel::setFavoriteNibpResult
}
