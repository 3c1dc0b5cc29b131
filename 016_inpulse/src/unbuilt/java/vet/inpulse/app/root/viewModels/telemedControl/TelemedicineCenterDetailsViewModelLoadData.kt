/*
 * Loads the viewed center's details into the view model's state flows, setting the loading flag
 * around a token refresh and one API call, and turns a non-blank image URL into a ready logo.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.core.client.apis.map

internal suspend fun TelemedicineCenterDetailsViewModel.loadData() {
    _isLoading.update { true }
    authManager.refreshToken()
    val response = this.api.getTelemedicineCenterInfo(centerId).map { it.telemedicineCenter }
    // Success and error are checked separately, so on error the earlier center info and logo state
    // stay as they were.
    response.success?.let { centerInfo ->
        _centerInfo.update { centerInfo }

        _logoState.update {
            if (centerInfo.imageUrl.isNullOrBlank()) LogoState.NoLogo
            else LogoState.Ready(centerInfo.imageUrl ?: "")
        }
    }
    response.error?.let { error ->
        logger.e { "Error to retrieve telemedicine center infos: ${error.message}" }
    }
    _isLoading.update { false }
}
