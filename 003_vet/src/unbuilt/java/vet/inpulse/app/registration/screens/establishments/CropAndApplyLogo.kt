/*
 * Crops a picked image file for the establishment logo and acts on the outcome. The cropper gets
 * its image source through the lambda passed to crop. The crop result then picks one path, and
 * only a success touches the view model and the selected-image state. The logger used here is the
 * package-level one declared in the profile screen file.
 */
package vet.inpulse.app.registration.screens.establishments

import androidx.compose.runtime.MutableState
import com.attafitamim.krop.core.crop.CropError
import com.attafitamim.krop.core.crop.CropResult
import com.attafitamim.krop.core.crop.ImageCropper
import io.github.vinceglb.filekit.PlatformFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

internal suspend fun cropAndApplyLogo(
	imageCropper: ImageCropper,
	cropLoadingErrorMgn: String,
	snackbarSender: AppSnackbarSender,
	cropSavingErrorMgn: String,
	file: PlatformFile,
	viewModel: EstablishmentProfileViewModel,
	selectedImageForLogo: MutableState<PlatformFile?>
) {
	val cropResult = imageCropper.crop {
		// Decoding the file runs on the IO dispatcher, so reading it does not happen on the
		// caller's dispatcher.
		withContext(AppDispatchers.io) {
			file.decodeImageSrc()
		}
	}
	// Each error case sends a snackbar with the caller's matching message and logs a warning; a
	// cancel only logs, and a success applies the logo on the default dispatcher.
	when (cropResult) {
		CropError.LoadingError -> {
			val snackbarMessage = AppSnackbarVisuals(cropLoadingErrorMgn)
			val notification = AppNotificationContent(snackbarMessage)
			snackbarSender.send(notification)
			logger.w { "Error to load error in crop image" }
		}

		CropError.SavingError -> {
			val snackbarMessage = AppSnackbarVisuals(cropSavingErrorMgn)
			val notification = AppNotificationContent(snackbarMessage)
			snackbarSender.send(notification)
			logger.w { "Occurred an error to save cropped image" }
		}

		CropResult.Cancelled -> logger.w { "Crop image was canceled" }
		is CropResult.Success -> withContext(Dispatchers.Default) {
			cropResult.applyCroppedLogo(viewModel, selectedImageForLogo)
		}
	}
}
