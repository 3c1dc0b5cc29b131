/*
 * Uploads a chosen logo file for the view model's organization, feeding each progress state into
 * _logoState through a callback, then either saves the returned URL on the backend or reports
 * failure with a notification.
 */
package vet.inpulse.app.root.viewModels

import io.github.vinceglb.filekit.PlatformFile
import kotlinx.coroutines.flow.update
import okio.BufferedSource
import okio.ByteString
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.uploadImageFromPlatformFile
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.apis.datasync.SupportedImageExtension

internal suspend fun OrgDashboardControlViewModel.confirmChangeLogo(selectedFile: PlatformFile) {
    // Any result other than Completed or Failed raises the failure notification only when the
    // progress callback has already left _logoState in LogoState.Failed.
    when (
        val result = uploadImageFromPlatformFile(
            selectedFile,
            { newState: LogoState -> _logoState.update { newState } },
            { src: BufferedSource, ext: SupportedImageExtension, size: Long, md5: ByteString -> dataSyncApi.uploadImage(orgId, src, ext, size, md5) }
        )
    ) {
        is UploadProgress.Completed -> updateOrgImageOnBackend(result.url)
        is UploadProgress.Failed -> _logoState.update { LogoState.Failed(result.error) }.also { emitNotification(OrgDashboardControlNotification.FailedToSaveLogo) }
        else -> if (_logoState.value is LogoState.Failed) emitNotification(OrgDashboardControlNotification.FailedToSaveLogo)
    }
}
