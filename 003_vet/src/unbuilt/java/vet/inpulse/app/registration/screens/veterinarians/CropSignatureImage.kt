/*
 * Crops a picked file and acts on the outcome. On success the cropped bitmap is compressed to PNG
 * and written through the view model, and the written path becomes the selected signature image.
 * Load and save errors each show a snackbar with the caller's message and log a warning, while
 * cancellation only logs. The function suspends until cropping ends, so it must run in a
 * coroutine.
 */
package vet.inpulse.app.registration.screens.veterinarians

import androidx.compose.runtime.MutableState

import com.attafitamim.krop.core.crop.CropError
import com.attafitamim.krop.core.crop.CropResult
import com.attafitamim.krop.core.crop.ImageCropper

import io.github.vinceglb.filekit.PlatformFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.asImageSrc
import vet.inpulse.app.shared.utils.compressToPng

internal suspend fun cropSignatureImage(
    imageCropper: ImageCropper,
    cropLoadingErrorMgn: String,
    snackbarSender: AppSnackbarSender,
    cropSavingErrorMgn: String,
    file: PlatformFile,
    viewModel: VeterinarianProfileViewModel,
    selectedImageForSignature: MutableState<PlatformFile?>,
) = when (
    val result: CropResult = imageCropper.crop {
        // The file is turned into an image source on the app's io dispatcher, which keeps file
        // reading off the caller's thread.
        withContext(AppDispatchers.io) { file.asImageSrc() }
    }
) {
    CropError.LoadingError -> {
        snackbarSender.send(AppNotificationContent(AppSnackbarVisuals(cropLoadingErrorMgn)))

        logger.w { "Error to load error in crop image" }
    }

    CropError.SavingError -> {
        snackbarSender.send(AppNotificationContent(AppSnackbarVisuals(cropSavingErrorMgn)))

        logger.w { "Occurred an error to save cropped image" }
    }

    CropResult.Cancelled -> logger.w { "Crop image was canceled" }

    is CropResult.Success -> withContext(Dispatchers.Default) {
        // Compression and the write run on Dispatchers.Default rather than in the caller's
        // context.
        val bytes = result.bitmap.compressToPng()
        val path = viewModel.writeEncodedImage(bytes, "png")

        // Only this branch sets the state, so after an error or a cancel the previous selection
        // stays.
        selectedImageForSignature.value = PlatformFile(path)
    }
}
