/*
 * Replaces the logo state with an uploading state that carries the given progress, whatever the
 * state was before.
 */
package vet.inpulse.app.registration.viewModels.establishments

import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.core.client.apis.UploadProgress

internal fun EstablishmentProfileViewModel.showLogoUploadProgress(progress: UploadProgress) {
    _logoState.update { _ -> LogoState.Uploading(progress) }
}
