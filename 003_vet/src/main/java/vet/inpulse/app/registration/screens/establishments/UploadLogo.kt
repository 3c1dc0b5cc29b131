/*
 * Saves a finished logo crop as a PNG file through the view model, then points the logo selection
 * state at the written file so anything reading that state sees the new image.
 */
package vet.inpulse.app.registration.screens.establishments

import androidx.compose.runtime.MutableState

import com.attafitamim.krop.core.crop.CropResult

import io.github.vinceglb.filekit.PlatformFile

import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel
import vet.inpulse.app.shared.utils.compressToPng

internal suspend fun uploadLogo(
    result: CropResult,
    viewModel: EstablishmentProfileViewModel,
    selectedImageForLogo: MutableState<PlatformFile?>,
) {
    // Callers must pass a CropResult.Success, because this cast throws for any other result.
    val success = result as CropResult.Success
    val bitmap = success.bitmap
    val encoded = bitmap.compressToPng()
    val path = viewModel.writeEncodedImage(
        bytesEncoded = encoded,
        extension = "png",
    )
    // The state only changes after the write returns, so a failed write leaves the earlier
    // selection in place.
    selectedImageForLogo.value = PlatformFile(path.toString())
}
