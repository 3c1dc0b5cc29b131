/*
 * Delegates entirely to hideShadow with the same three arguments, so the hiding logic lives there.
 */
package vet.inpulse.app.acquisition.ecg.views

import androidx.compose.runtime.MutableState

internal suspend fun autoHideBars(
    keepBarsAlwaysVisible: Boolean,
    canHide: MutableState<Boolean>,
    isIconsVisible: MutableState<Boolean>
) = hideShadow(keepBarsAlwaysVisible, canHide, isIconsVisible)
