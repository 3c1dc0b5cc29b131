/*
 * Supplies the per-status body of an animated status button as a function object that, given the
 * current ButtonStatus, renders progress or idle content in the stored row scope.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class GenericStatusButtonContent(
    val progressContent: @Composable RowScope.() -> Unit,
    val buttonContainer: RowScope,
    val idleContent: @Composable RowScope.() -> Unit
) : @Composable (AnimatedContentScope.(ButtonStatus) -> Unit) {

    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, currentStatus: ButtonStatus) {
        // Every status other than IN_PROGRESS shows the idle content.
        when (currentStatus) {
            ButtonStatus.IN_PROGRESS -> progressContent(buttonContainer)
            else -> idleContent(buttonContainer)
        }
    }
}
