/*
 * Gives the display label for a beep source by returning its name unchanged, without any string
 * resource lookup.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.runtime.Composable
import vet.inpulse.core.acquisition.modules.BeepSource

internal object BeepSourceLabel {
    @Composable
    operator fun invoke(
        source: BeepSource,
    ): String = source.name
}
