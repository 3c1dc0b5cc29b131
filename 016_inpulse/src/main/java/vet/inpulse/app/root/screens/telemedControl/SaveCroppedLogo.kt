/*
 * Saves a finished crop as the chosen logo: the cropped bitmap is PNG-encoded, written through the
 * view model, and the written file's path replaces the selected logo file.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.runtime.MutableState

import com.attafitamim.krop.core.crop.CropResult

import io.github.vinceglb.filekit.PlatformFile

import kotlinx.coroutines.CoroutineScope

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCenterDetailsViewModel
import vet.inpulse.app.shared.utils.compressToPng

private class SaveCroppedLogo(
    private val result: CropResult,
    private val viewModel: TelemedicineCenterDetailsViewModel,
    private val selectedImageForLogo: MutableState<PlatformFile?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The cast is unconditional, so callers must only invoke this for a successful crop
        // result.
        val bitmap = (result as CropResult.Success).bitmap
        val bytes = bitmap.compressToPng()
        val path = viewModel.writeEncodedImage(bytes, "png")
        selectedImageForLogo.value = PlatformFile(path.toString())
    }
}
