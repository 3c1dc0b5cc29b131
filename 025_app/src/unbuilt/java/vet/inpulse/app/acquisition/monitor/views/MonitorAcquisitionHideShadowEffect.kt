package vet.inpulse.app.acquisition.monitor.views

import androidx.compose.runtime.MutableState

/**
 * Builds the suspend action that runs [hideShadow] with the given visibility states.
 * */
internal fun monitorAcquisitionHideShadowEffect(
    keepBarsAlwaysVisible: Boolean,
    delayTime: Long,
    canHide: MutableState<Boolean>,
    isIconsVisible: MutableState<Boolean>,
): suspend (Unit) -> Unit = {
    hideShadow(keepBarsAlwaysVisible, delayTime, canHide, isIconsVisible)
}
