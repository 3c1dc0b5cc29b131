/*
 * Wraps the owner details icon button in the shared tooltip view, labelled with the localized
 * see_details string; the callback and owner item pass straight through.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.see_details
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineOwnerItem

@Composable
internal fun AnimatedVisibilityScope.OwnerDetailsTooltip(
    onSeeDetailsRequest: (ownerInfo: TelemedicineOwnerItem) -> Unit,
    ownerInfo: TelemedicineOwnerItem,
) {
    InpTooltipView(
        tooltip = stringResource(Res.string.see_details),
    ) {
        OwnerDetailsIconButton(onSeeDetailsRequest, ownerInfo)
    }
}
