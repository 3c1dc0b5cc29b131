/*
 * Shows a preview of the image picked as the organization logo and lets the user cancel, confirm
 * it as it is, or crop it first. All three actions share the selectedImageForLogo state: invoke
 * reads it to build the preview path, and each action that completes sets it back to null, which
 * ends the preview. Cropping runs launchCrop in the given scope and reports load or save failures
 * through the snackbar sender, using the two message strings.
 */
package vet.inpulse.app.root.screens.orgDashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
import vet.inpulse.app.root.viewModels.OrgDashboardControlViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

class OrgDashboardControlScreenContent13(
    private val viewModel: OrgDashboardControlViewModel,
    private val scope: CoroutineScope,
    private val imageCropper: ImageCropper,
    private val cropLoadingErrorMgn: String,
    private val snackbarSender: AppSnackbarSender,
    private val cropSavingErrorMgn: String,
    private val selectedImageForLogo: MutableState<PlatformFile?>,
) {

    // Crops the selected logo in the background and submits the result
    private fun launchCrop() {
        // A null selection makes this a no-op; otherwise the crop and the save both use the file
        // read at this moment.
        selectedImageForLogo.value?.let { file ->
            scope.launch {
                imageCropper.cropFlow(file).collect { result ->
                    when (result) {
                        is CropResult.Cancelled -> {}
                        is CropResult.Error -> {
                            snackbarSender.send(
                                DangerSnackbar(cropLoadingErrorMgn)
                            )
                        }
                        is CropResult.Success -> {
                            // An exception from saving or from confirming shows the saving message
                            // rather than the loading one.
                            try {
                                val croppedPath = result.output.saveToTemporaryFile(file)
                                viewModel.confirmChangeLogo(croppedPath)
                            } catch (e: Exception) {
                                snackbarSender.send(DangerSnackbar(cropSavingErrorMgn))
                            } finally {
                                // Runs whether or not saving succeeded, which closes the preview;
                                // Cancelled and Error leave the selection in place, so the preview
                                // stays open.
                                selectedImageForLogo.value = null
                            }
                        }
                    }
                }
            }
        }
    }

    @Composable
    operator fun invoke() {
        val modifier: Modifier = Modifier.then(
            Modifier.clip(MaterialTheme.shapes.medium)
        ).then(Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        val title = stringResource(Res.string.image_preview)
        // Reading the state during composition makes the preview recompose when the selection
        // changes; with no file selected, imagePath is null.
        val selectedFile = selectedImageForLogo.value
        val imagePath = selectedFile?.let { file ->
            val path = file.absolutePath()
            path
        }
        val onCancel = remember {
            object : Function0<Unit> {
                override fun invoke() {
                    selectedImageForLogo.value = null
                }
            }
        }
        val onConfirm = remember(viewModel) {
            object : Function0<Unit> {
                override fun invoke() {
                    // Reads the state at click time rather than at composition, so the latest
                    // selection is confirmed without cropping.
                    val currentFile = selectedImageForLogo.value

                    if (currentFile != null) {
                        viewModel.confirmChangeLogo(currentFile)
                        selectedImageForLogo.value = null
                    }
                }
            }
        }
        // launchCrop also reads the selection only when it is invoked, so the selection state does
        // not need to be a key.
        val onCrop = remember(scope, imageCropper, cropLoadingErrorMgn, snackbarSender, cropSavingErrorMgn, viewModel) {
            object : Function0<Unit> {
                override fun invoke() {
                    launchCrop()
                }
            }
        }
        ConfirmImagePreviewView(
            title,
            imagePath,
            onCancel,
            onConfirm,
            onCrop,
            modifier,
        )
    }
}
