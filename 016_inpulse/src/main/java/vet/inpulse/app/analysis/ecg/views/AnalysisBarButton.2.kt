package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Empty content lambda with BoxScope receiver; it draws nothing, so any Box given it stays empty.
 */
internal val analysisBarButtonContent: @Composable BoxScope.() -> Unit = {
}
