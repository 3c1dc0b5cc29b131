/*
 * Renders a text button that reports its owner item to the supplied callback when clicked. The
 * class is itself a composable lambda with an AnimatedVisibilityScope receiver, so it can be
 * passed directly as AnimatedVisibility content.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineOwnerItem

class OwnerDetailsButton(
    private val onSeeDetailsRequest: (TelemedicineOwnerItem) -> Unit,
    private val ownerInfo: TelemedicineOwnerItem,
) : @Composable AnimatedVisibilityScope.() -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // The click hands back the same ownerInfo given at construction, so the callback's
        // receiver decides which owner's details to show.
        TextButton(
            onClick = {
                onSeeDetailsRequest(ownerInfo)
            },
            content = telemedicineOwnerButtonLabel
        )
    }
}
