/*
 * Runs the logo crop flow as a suspending action on a coroutine scope: the cropper is asked to
 * crop the chosen file, whose image source is loaded on the IO dispatcher, and the outcome then
 * picks one branch. A load or save failure each sends a snackbar with its own message, and a
 * cancel returns with nothing changed. On success the bitmap is compressed to PNG, written out
 * through the view model, and the returned path becomes the selected logo file. Callers see the
 * new logo through the MutableState they passed in.
 */
package vet.inpulse.app.root.screens.orgDashboard

import androidx.compose.runtime.MutableState
import com.attafitamim.krop.core.crop.CropError
import com.attafitamim.krop.core.crop.CropResult
import com.attafitamim.krop.core.crop.ImageCropper
import io.github.vinceglb.filekit.PlatformFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.root.viewModels.OrgDashboardControlViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.asImageSrc
import vet.inpulse.app.shared.utils.compressToPng

private class LogoCropAction(
    private val file: PlatformFile,
    private val viewModel: OrgDashboardControlViewModel,
    private val imageCropper: ImageCropper,
    private val snackbarSender: AppSnackbarSender,
    private val selectedImageForLogo: MutableState<PlatformFile?>,
    private val cropLoadingErrorMgn: String,
    private val cropSavingErrorMgn: String,
): suspend CoroutineScope.() -> Unit {
    /**
     * The scope argument is not used here; crop suspends until it has a result, so invoke finishes
     * only after the crop succeeds, fails or is cancelled.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val result = imageCropper.crop {
            // Reading and decoding the file is moved onto the IO dispatcher so it does not block
            // the caller's thread while the cropper waits for the image.
            withContext(AppDispatchers.io) {
                file.asImageSrc()
            }
        }
        when (result) {
            CropError.LoadingError -> snackbarSender.send(
                AppNotificationContent(
                    AppSnackbarVisuals(
                        cropLoadingErrorMgn,
                    )
                )
            )
            CropError.SavingError -> snackbarSender.send(
                AppNotificationContent(
                    AppSnackbarVisuals(
                        cropSavingErrorMgn,
                    )
                )
            )
            // A cancel leaves selectedImageForLogo untouched, so any logo chosen earlier stays
            // selected.
            CropResult.Cancelled -> return
            is CropResult.Success -> {
                // Encode the cropped bitmap off the main thread and store it as the selected logo
                withContext(Dispatchers.Default) {
                    val ret = compressToPng(result.bitmap)
                    // The encoded PNG bytes are saved with a "png" extension, and the returned
                    // path is the only link to them.
                    val path = viewModel.writeEncodedImage(ret, "png")
                    selectedImageForLogo.value = PlatformFile(path)
                }
            }
        }

    }
}
