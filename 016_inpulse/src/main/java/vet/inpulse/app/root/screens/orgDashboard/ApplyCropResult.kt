package vet.inpulse.app.root.screens.orgDashboard

import androidx.compose.runtime.MutableState
import com.attafitamim.krop.core.crop.CropResult
import io.github.vinceglb.filekit.PlatformFile
import vet.inpulse.app.root.viewModels.OrgDashboardControlViewModel
import vet.inpulse.app.shared.utils.compressToPng

/**
 * Encodes the cropped bitmap as PNG, stores it and selects the stored file as the logo.
 */
internal suspend fun applyCropResult(
    cropResult: CropResult,
    viewModel: OrgDashboardControlViewModel,
    selectedImageForLogo: MutableState<PlatformFile?>,
) {
    // The cast throws ClassCastException when the crop did not succeed, so callers must pass only
    // a success result.
    val encoded = (cropResult as CropResult.Success).bitmap.compressToPng()
    val filePath = viewModel.writeEncodedImage(encoded, "png")
    // Set only after the write returns, so the logo never points at an unwritten file.
    selectedImageForLogo.value = PlatformFile(filePath.toString())
}
