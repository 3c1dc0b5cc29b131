/*
 * Shows a preview of the image picked for the signature and lets the user dismiss, confirm or crop
 * it. The picked file sits in caller-owned state, and its path is what the preview displays.
 * Dismiss and confirm clear that state. Crop hands the file to cropSignatureImage in a coroutine.
 */
package vet.inpulse.app.registration.screens.veterinarians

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

import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileViewModel
import vet.inpulse.app.registration.views.establishment.ConfirmImagePreviewView
import vet.inpulse.app.shared.utils.AppSnackbarSender

/**
 * The two error message strings and the snackbar sender are used only to be passed on to
 * cropSignatureImage unchanged.
 */
@Composable
fun ConfirmSignatureImagePreview(
        viewModel: VeterinarianProfileViewModel,
        scope: CoroutineScope,
        imageCropper: ImageCropper,
        cropLoadingErrorMgn: String,
        snackbarSender: AppSnackbarSender,
        cropSavingErrorMgn: String,
        selectedImageForSignature: MutableState<PlatformFile?>,
    ) = ConfirmImagePreviewView(
        title = stringResource(Res.string.image_preview),
        imagePath = selectedImageForSignature.value?.absolutePath(),
        onDismiss = {
            selectedImageForSignature.value = null
        },
        onConfirm = {
            selectedImageForSignature.value?.let {
                // Confirm and crop act only while a file is selected, so a click after the
                // selection was cleared does nothing.
                viewModel.confirmChangeSignatureImage(it)
                // Clearing after handing the file to the view model empties the preview's image
                // path.
                selectedImageForSignature.value = null
            }
        },
        onCrop = {
            selectedImageForSignature.value?.let {
                // Cropping is suspending work, so it is launched in the caller's scope instead of
                // running inside the click handler.
                scope.launch {
                    // The file is captured as it before launching, so the helper gets that file
                    // even if the state changes meanwhile; the state itself is passed along too.
                    cropSignatureImage(
                        imageCropper,
                        cropLoadingErrorMgn,
                        snackbarSender,
                        cropSavingErrorMgn,
                        it,
                        viewModel,
                        selectedImageForSignature,
                    )
                }
            }
        },
        modifier = Modifier.clip(MaterialTheme.shapes.medium).padding(horizontal = 16.dp, vertical = 8.dp),
    )
