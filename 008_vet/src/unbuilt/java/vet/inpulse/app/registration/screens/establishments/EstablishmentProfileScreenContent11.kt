/*
 * Shows a preview of the image picked for the establishment logo, which is held in the shared
 * selectedImageForLogo state. Cancel clears that state without saving. Confirm hands the picked
 * file to the view model as is. Crop runs the image cropper in the given scope and hands the
 * cropped bitmap to the view model as a new PlatformFile. Each path that hands a file to the view
 * model also sets the selection back to null.
 */
package vet.inpulse.app.registration.screens.establishments

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.attafitamim.krop.core.crop.ImageCropper

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.image_preview

import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.absolutePath

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel
import vet.inpulse.app.registration.views.establishment.ConfirmImagePreviewView
import vet.inpulse.app.shared.utils.AppSnackbarSender

internal class EstablishmentProfileScreenContent11(
    private val viewModel: EstablishmentProfileViewModel,
    private val scope: CoroutineScope,
    private val imageCropper: ImageCropper,
    private val cropLoadingErrorMgn: String,
    private val snackbarSender: AppSnackbarSender,
    private val cropSavingErrorMgn: String,
    private val selectedImageForLogo: MutableState<PlatformFile?>
) {
    @Composable
    operator fun invoke() {
        ConfirmImagePreviewView(
            previewTitle = stringResource(Res.string.image_preview),
            imagePath = selectedImageForLogo.value?.absolutePath(),
            onCancel = {
                selectedImageForLogo.value = null
            },
            onConfirm = {
                selectedImageForLogo.value?.let { file ->
                    viewModel.confirmChangeLogo(file)
                    // This is inside the let, so when the selection is already null nothing is
                    // saved and nothing is cleared.
                    selectedImageForLogo.value = null
                }
            },
            onCrop = {
                // Cropping runs in a coroutine; failures are reported through the snackbar
                selectedImageForLogo.value?.let { file ->
                    scope.launch {
                        // On failure the exception message is shown, or cropLoadingErrorMgn when
                        // it has none, and the selection is kept. On success the selection is
                        // cleared right after confirmChangeLogo is called, without waiting for its
                        // onErrorOccurred callback. That callback shows the error it gets, or
                        // cropSavingErrorMgn when the error is null.
                        imageCropper.crop(
                            file,
                            onFailed = {
                                val msg = it.message ?: cropLoadingErrorMgn
                                snackbarSender.send(msg)
                            },
                            onSuccess = { image ->
                                viewModel.confirmChangeLogo(
                                    PlatformFile(image.toImageBitmap()),
                                    onErrorOccurred = { error ->
                                        snackbarSender.send(
                                            error ?: cropSavingErrorMgn,
                                        )
                                    },
                                )
                                selectedImageForLogo.value = null
                            }
                        )
                    }
                }
            },
            modifier = Modifier
                .clip(MaterialTheme.shapes.medium)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}
