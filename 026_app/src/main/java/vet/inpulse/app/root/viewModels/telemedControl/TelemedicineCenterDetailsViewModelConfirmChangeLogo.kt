/*
 * Uploads a chosen file as the telemedicine center's logo and reacts to how the upload ends. While
 * the shared upload helper runs, it pushes each logo state it reports into _logoState and uploads
 * through the data-sync API with this centerId. A completed upload passes its URL on to update the
 * center image on the backend. A failed upload marks the logo state failed and emits a failure
 * notification.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import io.github.vinceglb.filekit.PlatformFile
import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.uploadImageFromPlatformFile
import vet.inpulse.core.client.apis.UploadProgress

internal suspend fun TelemedicineCenterDetailsViewModel.uploadLogo(selectedFile: PlatformFile) {
    when (val progress = uploadImageFromPlatformFile(
        selectedFile,
        { logoState -> _logoState.update { logoState } },
        { source, extension, size, md5 ->
            dataSyncApi.uploadTelemedicineImage(
                centerId,
                source,
                extension,
                size,
                md5
            )
        }
    )) {
        is UploadProgress.Completed -> {
            updateOrgImageOnBackend(progress.url)
        }

        is UploadProgress.Failed -> {
            _logoState.update { LogoState.Failed(progress.error) }
            emitNotification(TelemedicineCenterDetailsNotification.FailedToSaveLogo)
        }

        else -> {
            // Any other outcome still notifies the user if a progress callback has already left
            // the state failed.
            if (_logoState.value is LogoState.Failed) {
                emitNotification(TelemedicineCenterDetailsNotification.FailedToSaveLogo)
            }
        }
    }
}
