/*
 * Shows a preview of the image picked as the new logo, with cancel, confirm and crop actions on
 * it. The picked file lives in a caller-owned MutableState, and a null value means nothing is
 * pending. Cancel and confirm both clear that state, and confirm first passes the file to the view
 * model. Crop launches cropSelectedImageForLogo in a coroutine, giving it the cropper, the
 * snackbar sender, both error messages, the view model and the same state holder.
 */
package vet.inpulse.app.root.screens.telemedControl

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
import vet.inpulse.app.registration.views.establishment.ConfirmImagePreviewView
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCenterDetailsViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

/**
 * cropLoadingErrorMgn and cropSavingErrorMgn are only forwarded to cropSelectedImageForLogo,
 * together with snackbarSender.
 */
class TelemedicineCenterDetailsScreenContent14(
    private val viewModel: TelemedicineCenterDetailsViewModel,
    private val scope: CoroutineScope,
    private val imageCropper: ImageCropper,
    private val cropLoadingErrorMgn: String,
    private val snackbarSender: AppSnackbarSender,
    private val cropSavingErrorMgn: String,
    private val selectedImageForLogo: MutableState<PlatformFile?>,
) {
    
    @Composable
    operator fun invoke() {
        // imagePath is null when no file is pending. The modifier clips before it pads, so the
        // rounded clip follows the outer edge.
        ConfirmImagePreviewView(
            modifier = Modifier
                .clip(MaterialTheme.shapes.medium)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            title = stringResource(Res.string.image_preview),
            imagePath = selectedImageForLogo.value?.absolutePath(),
            onCancel = { selectedImageForLogo.value = null },
            onConfirm = {
                selectedImageForLogo.value?.let {
                    // let skips confirm when the state is already null, so a click after a cancel
                    // does nothing.
                    viewModel.confirmChangeLogo(it)
                    selectedImageForLogo.value = null
                }
            },
            onCropAction = {
                selectedImageForLogo.value?.let {
                    // launch returns at once, so the click handler does not wait for the crop. The
                    // file captured as it is the one pending at click time, even if the state
                    // changes later.
                    scope.launch {
                        cropSelectedImageForLogo(
                            imageCropper,
                            cropLoadingErrorMgn,
                            snackbarSender,
                            cropSavingErrorMgn,
                            it,
                            viewModel,
                            selectedImageForLogo
                        )
                    }
                }
            }
        )
    }
}
