/*
 * Reads the chosen image file, uploads its bytes for the organization, and, when the upload
 * completes, passes the returned URL to updateOrgImageOnBackend. Each upload progress value goes
 * through uploadResultHandler before waitForUploadCompletion returns the final value. An empty
 * read sets _logoState to Failed and returns without a notification. Any exception is logged, sets
 * Failed, and emits FailedToSaveLogo.
 */
package vet.inpulse.app.root.viewModels

import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.name
import io.github.vinceglb.filekit.readBytes

import java.io.IOException

import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

import okio.Buffer

import vet.inpulse.app.shared.sync.utils.waitForUploadCompletion
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.apis.datasync.SupportedImageExtension
import vet.inpulse.shared.utils.md5

internal suspend fun OrgDashboardControlViewModel.confirmChangeLogo(
    selectedFile: PlatformFile
) {
    try {

        val fileBytes = selectedFile.readBytes()
        // An empty byte array is treated as unreadable, so no buffer is built and nothing is
        // uploaded.
        if (fileBytes.isEmpty()) {
            _logoState.update {
                LogoState.Failed(IOException("Selected file is empty or cant be read."))
            }
            return
        }

        // Pick the upload format from the file name's extension.
        val fileExtension = when (selectedFile.name.substringAfterLast('.', "").lowercase()) {
            "png" -> SupportedImageExtension.PNG
            "jpg", "jpeg" -> SupportedImageExtension.JPG
            else -> SupportedImageExtension.PNG // A safe default
        }
        val fileSize = fileBytes.size.toLong()

        // Upload the bytes and, once completed, store the resulting URL on the backend.
        fileBytes.let {
            Buffer().write(it).use { buffer ->
                val md5 = buffer.peek().md5()
                val uploadResult = dataSyncApi.uploadImage(
                    organizationId = orgId,
                    file = buffer,
                    extension = fileExtension,
                    fileSize = fileSize,
                    md5 = md5
                ).onEach(
                    uploadResultHandler(this)
                ).waitForUploadCompletion()
                // Any other final result skips the backend update and does not set Failed here.
                if (uploadResult is UploadProgress.Completed) {
                    updateOrgImageOnBackend(uploadResult.url)
                }
            }
        }
    } catch (throwable: Exception) {
        logger.e(throwable) { "Error to process the signature image" }
        _logoState.update {
            LogoState.Failed(throwable)
        }
        emitNotification(OrgDashboardControlNotification.FailedToSaveLogo)
    }
}
