/*
 * Turns one ECG analysis module into a composable icon value that takes a tint color, so it can be
 * stored and passed around like a lambda.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.utils.Icon

class AnalysisTopBarModuleIcon(
    private val module: EcgAnalysisModules
) : @Composable (tintColor: Color) -> Unit {

    @Composable
    override fun invoke(tintColor: Color) {
        // The size stays fixed at 24 dp, and only the tint changes from call to call.
        Icon(
            module = module,
            modifier = Modifier.size(24.dp),
            tintColor = tintColor
        )
    }

}
