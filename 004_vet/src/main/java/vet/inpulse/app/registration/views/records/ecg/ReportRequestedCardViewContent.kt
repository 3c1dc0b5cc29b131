/*
 * Shows a text button with the report-requested label that runs the supplied callback when tapped,
 * and adds a badge dot when showDot is true. The caller builds it once with the callback, then
 * calls it like a composable function on each recomposition.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Density
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.report_requested
import org.jetbrains.compose.resources.stringResource

@Suppress("UNUSED_PARAMETER")
class ReportRequestedCardViewContent(
    private val density: Density,
    private val onOpenChatRequest: () -> Unit,
) {

    // Shows the chat button, wrapped in a badge while there is something new to see.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        showDot: Boolean,
    ) {
        // Both branches use the same callback and label, so showDot changes only whether the badge
        // is drawn.
        if (showDot) {
            with(density) {
                BadgedBox(
                    badge = {
                        Badge()
                    },
                    content = {
                        TextButton(
                            onClick = onOpenChatRequest,
                            content = { Text(stringResource(Res.string.report_requested)) },
                        )
                    },
                )
            }
        } else {
            // A plain button without the BadgedBox wrapper, so no badge space is reserved when
            // there is nothing to flag.
            TextButton(
                onClick = onOpenChatRequest,
                content = { Text(stringResource(Res.string.report_requested)) },
            )
        }
    }
}
