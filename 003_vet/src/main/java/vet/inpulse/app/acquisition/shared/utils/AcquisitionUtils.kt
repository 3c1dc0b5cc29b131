/*
 * Helpers for acquisition screens: find a typed module on the view model's current controller, and
 * turn a device colour into a packed Compose colour.
 */
package vet.inpulse.app.acquisition.shared.utils

import androidx.compose.ui.graphics.Color
import vet.inpulse.app.acquisition.appAcquisitionLogModule
import vet.inpulse.app.shared.acquisition.viewModels.AcquisitionViewModel
import vet.inpulse.core.acquisition.modules.AcquisitionControllerModule
import vet.inpulse.miroza.core.util.RgbColor

inline fun <reified T : AcquisitionControllerModule> AcquisitionViewModel.getControllerModule(): T? {
    val controller = this.acquisitionHandler.acquisitionController.value
    // Null when no controller is set or no module is a T; with several matches the first wins.
    val controllerModule = controller?.modules?.filterIsInstance<T>()?.firstOrNull()
    appAcquisitionLogModule.getLogger("NibpAcquisitionViewModelImpl")
        .d { "getControllerModule: $controllerModule from controller $controller for acquisition ${this.acquisitionHandler}" }

    return controllerModule
}

fun RgbColor.toComposeColor(): ULong {
    // Masking with 0xFF maps each channel into 0..255, so -1 becomes 255.
    return Color(
        red = this.r.toInt() and 0xFF,
        green = this.g.toInt() and 0xFF,
        blue = this.b.toInt() and 0xFF
    ).value
}
