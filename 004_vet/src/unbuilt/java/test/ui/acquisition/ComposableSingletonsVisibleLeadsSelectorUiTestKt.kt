/*
 * Holds one composable lambda, run with a Koin receiver, that shows the visible-leads selector
 * preview.
 */
package test.ui.acquisition

import androidx.compose.runtime.Composable
import org.koin.core.Koin
import vet.inpulse.app.shared.views.VisibleLeadsSelectorViewPreview

object `ComposableSingletons$VisibleLeadsSelectorUiTestKt` {
    internal val `lambda$1832491360`: @Composable Koin.() -> Unit =
        {
            VisibleLeadsSelectorViewPreview()
        }
}
