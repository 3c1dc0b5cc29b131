/*
 * Builds a tooltip titled with the localized see_details string, whose content is a
 * SeeDetailsContent built from this item and callback.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.see_details
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineOwnerItem

internal class SeeDetailsTooltip(
    private val onSeeDetailsRequest: (TelemedicineOwnerItem) -> Unit,
    private val item: TelemedicineOwnerItem
) {
    /**
     * Being an extension on AnimatedVisibilityScope, this can run only inside an animated
     * visibility block. The content lambda captures item and onSeeDetailsRequest from the
     * constructor and passes them through unchanged.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke(): Unit = InpTooltipView(
        title = stringResource(Res.string.see_details),
        contentProvider = {
            SeeDetailsContent(
                onSeeDetailsRequest = onSeeDetailsRequest,
                item = item
            )
        }
    )
}
