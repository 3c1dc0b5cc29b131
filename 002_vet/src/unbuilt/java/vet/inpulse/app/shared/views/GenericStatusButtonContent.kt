package vet.inpulse.app.shared.views

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shows the progress content while the button is in progress, the idle content otherwise
internal fun genericStatusButtonContent(
    progressContent: @Composable() (RowScope.() -> Unit),
    buttonContainer: RowScope,
    idleContent: @Composable() (RowScope.() -> Unit)
): @Composable() AnimatedContentScope.(currentStatus: ButtonStatus) -> Unit = { currentStatus ->
    if (currentStatus == ButtonStatus.IN_PROGRESS) {
        // The same row scope is passed to both branches so either content lays out in the button's
        // row.
        progressContent(buttonContainer)
    } else {
        idleContent(buttonContainer)
    }
}
