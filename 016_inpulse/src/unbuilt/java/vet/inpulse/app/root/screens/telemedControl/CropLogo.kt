/*
 * Crops one chosen logo file and routes the outcome. A loading or saving failure each sends a
 * snackbar with the matching message from the caller. A cancel does nothing. A success is handed,
 * with the view model and the selected-image state, to applyCroppedLogo. The function suspends
 * while cropping, so it must run in a coroutine.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.runtime.MutableState

import com.attafitamim.krop.core.crop.CropError
import com.attafitamim.krop.core.crop.CropResult
import com.attafitamim.krop.core.crop.ImageCropper

import io.github.vinceglb.filekit.PlatformFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCenterDetailsViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

internal suspend fun cropLogo(
    imageCropper: ImageCropper,
    cropLoadingErrorMgn: String,
    snackbarSender: AppSnackbarSender,
    cropSavingErrorMgn: String,
    file: PlatformFile,
    viewModel: TelemedicineCenterDetailsViewModel,
    selectedImageForLogo: MutableState<PlatformFile?>
) {
    // Suspends until the cropper returns a result for the image given by cropImage(file).
    val croppedImage = imageCropper.crop {
        cropImage(file)
    }

    when (croppedImage) {
        CropError.LoadingError -> {
            snackbarSender.send(
                content = AppNotificationContent(
                    snackbarVisuals = AppSnackbarVisuals(cropLoadingErrorMgn)
                )
            )
        }

        CropError.SavingError -> {
            snackbarSender.send(
                content = AppNotificationContent(
                    snackbarVisuals = AppSnackbarVisuals(cropSavingErrorMgn)
                )
            )
        }

        CropResult.Cancelled -> {
        }

        is CropResult.Success -> {
            // Success handling runs on the Default dispatcher rather than the caller's dispatcher.
            withContext(Dispatchers.Default) {
                applyCroppedLogo(croppedImage, viewModel, selectedImageForLogo)
            }
        }
    }
}
