/*
 * Supplies the per-state body for an AnimatedContent keyed on a boolean. True shows a BadgedBox
 * wrapping a chat button, and false shows a plain TextButton. Both branches forward clicks to the
 * same onOpenChatRequest callback.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Density

import kotlin.Unit

internal class ReportReadyAnimatedContent(
    private val density: Density,
    private val onOpenChatRequest: () -> Unit
) : Function4<AnimatedContentScope, Boolean, Composer?, Int, Unit> {
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        isExpanded: Boolean,
        composer: Composer?,
        p3: Int
    ) {
        var it = isExpanded
        // Only the expanded state gets the badge. The badge and the button labels come from fixed
        // shared lambdas, so onOpenChatRequest is the only part that varies per instance.
        if(it) {
            BadgedBox(
                badge = `ComposableSingletons$ReportReadyCardViewKt`.`lambda$_1931449354`,
                content = ReportReadyBadgeContent(onOpenChatRequest)
            )
        } else {
            TextButton(
                content = `ComposableSingletons$ReportReadyCardViewKt`.`lambda$_1518526138`,
                onClick = onOpenChatRequest
            )
        }
    }
}
