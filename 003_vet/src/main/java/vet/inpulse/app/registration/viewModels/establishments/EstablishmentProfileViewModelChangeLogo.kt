/*
 * Uploads a user-picked image as the current organization's logo and reports the result through
 * _logoState. It reads the file's bytes, checks that the file is not empty and that the user has
 * organization access, picks an image type from the file name, hashes the bytes, and uploads them
 * through DataSyncApi. Early checks return with a Failed state, and any exception thrown along the
 * way also ends in Failed.
 */
package vet.inpulse.app.registration.viewModels.establishments

import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.name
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

internal suspend fun EstablishmentProfileViewModel.changeLogo(
    selectedFile: PlatformFile
) {
    try {
        val fileBytes = selectedFile.readBytes()

        // An empty file is reported as Failed before any network call is made.
        if (fileBytes.isEmpty()) {
            _logoState.update { LogoState.Failed(IOException("Selected file is empty or cant be read.")) }

            return
        }

        val organization = get<AuthenticationManager>().currentAccessOption.value

        // The organization id used for the upload comes only from an Organization access option.
        if (organization !is AccessOption.Organization) {
            _logoState.update { LogoState.Failed(IllegalStateException("User access is not an organization")) }

            return
        }

        val orgId = organization.id.toUuid()

        // The type is chosen from the text after the last dot, lowercased: "Photo.JPEG" gives JPG,
        // while "logo" (no dot) or "x.gif" falls back to PNG.
        val extension = when (selectedFile.name.substringAfterLast('.', "").lowercase()) {
            "jpg" -> SupportedImageExtension.JPG
            "jpeg" -> SupportedImageExtension.JPG
            "png" -> SupportedImageExtension.PNG
            else -> SupportedImageExtension.PNG
        }

        val length = fileBytes.size.toLong()
        val source = Buffer().write(fileBytes)

        source.use {
            // peek reads through a copy, so source still holds every byte for the upload after
            // hashing.
            val md5 = source.peek().md5()
            val flow = get<DataSyncApi>().uploadImage(
                orgId,
                source,
                extension,
                length,
                md5
            ).onEach { progress -> logger.d { "Logo upload progress: $progress" } }

            val uploadResult = flow.waitForUploadCompletion()

            // Any other final progress value leaves _logoState unchanged.
            when(uploadResult) {
                is UploadProgress.Completed -> {
                    _logoState.update { LogoState.Ready(uploadResult.url) }
                }
                is UploadProgress.Failed -> {
                    _logoState.update { LogoState.Failed(uploadResult.error) }
                }
                else -> {}
            }
        }

    } catch (e: Exception) {
        logger.e(e) { "Error to process the signature image" }
        _logoState.update { LogoState.Failed(e) }
    }
}
