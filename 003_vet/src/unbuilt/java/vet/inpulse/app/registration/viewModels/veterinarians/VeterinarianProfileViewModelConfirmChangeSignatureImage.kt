/*
 * Reads the selected file, uploads its bytes as an image for the current organization, and stores
 * the outcome in _signatureState. An empty file or an access option that is not an organization
 * fails early, before any upload. Each progress value from the upload flow goes to
 * handleUploadResult. When waitForUploadCompletion returns, Completed sets Ready with its URL and
 * Failed sets Failed, while any other final value leaves the state unchanged. Any exception is
 * logged and stored as Failed.
 */
package vet.inpulse.app.registration.viewModels.veterinarians

import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.extension
import io.github.vinceglb.filekit.readBytes
import java.io.IOException
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import okio.Buffer
import org.koin.core.component.get
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.sync.utils.waitForUploadCompletion
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.datasync.SupportedImageExtension
import vet.inpulse.shared.utils.md5
import vet.inpulse.shared.utils.toUuid

internal suspend fun VeterinarianProfileViewModel.confirmChangeSignatureImage(
    selectedFile: PlatformFile
) {
    try {
        val fileBytes = selectedFile.readBytes()

        // An empty read counts as a failure before any auth lookup or upload happens.
        if (fileBytes.isEmpty()) {
            _signatureState.update {
                LogoState.Failed(
                    IOException("Selected file is empty or cant be read.")
                )
            }
            return
        }

        val authenticationManager = get<AuthenticationManager>()
        val organizationAccess =
            authenticationManager.currentAccessOption.value as? AccessOption.Organization
        if (organizationAccess == null) {
            _signatureState.update {
                LogoState.Failed(IllegalStateException("User access is not an organization"))
            }
            return
        }

        val orgId = organizationAccess.id.toUuid()

        val extension = selectedFile.extension
        // Matching is case-sensitive: only lowercase "jpg" and "jpeg" map to JPG, and everything
        // else, including "JPG" or "gif", is sent as PNG.
        val image = when (extension) {
            "jpg" -> SupportedImageExtension.JPG
            "jpeg" -> SupportedImageExtension.JPG
            "png" -> SupportedImageExtension.PNG
            else -> SupportedImageExtension.PNG
        }
        val contentLength = fileBytes.size.toLong()

        Buffer().use { source ->
            source.write(fileBytes)
            // peek gives a view that does not consume source, so the checksum step leaves every
            // byte in source for the upload.
            val byteString = source.peek()
            val md5Base64 = byteString.md5()
            val finalResult =
                get<DataSyncApi>().uploadImage(
                    orgId,
                    source,
                    image,
                    contentLength,
                    md5Base64
                ).onEach { result ->
                    handleUploadResult(result)
                }.waitForUploadCompletion()

            when (finalResult) {
                is UploadProgress.Completed -> {
                    _signatureState.update { LogoState.Ready(finalResult.url) }
                }

                is UploadProgress.Failed -> {
                    _signatureState.update { LogoState.Failed(finalResult.error) }
                }

                else -> {}
            }
        }
    } catch (e: Exception) {
        logger.e(e) { "Error to process the signature image" }
        _signatureState.update { LogoState.Failed(e) }
    }
}
