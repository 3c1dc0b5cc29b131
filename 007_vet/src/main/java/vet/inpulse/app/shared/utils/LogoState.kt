/*
 * Models a logo's state as a sealed set of cases: no logo, uploading with progress, ready at a
 * URL, or failed with an error.
 */
package vet.inpulse.app.shared.utils

import vet.inpulse.core.client.apis.UploadProgress

sealed interface LogoState {
    data object NoLogo : LogoState
    data class Uploading(val progress: UploadProgress) : LogoState {
        private val total = (progress as? UploadProgress.Uploading)?.total
        private val uploaded = (progress as? UploadProgress.Uploading)?.uploaded?.toFloat() ?: 0f
        /**
         * Null when the progress is not Uploading; for example 50 uploaded of 200 total gives
         * 0.25.
         */
        val percent = total?.let { uploaded / it }
    }

    data class Ready(val url: String) : LogoState
    data class Failed(val error: Throwable) : LogoState
}
