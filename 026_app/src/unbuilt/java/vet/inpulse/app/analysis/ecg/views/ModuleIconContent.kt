/*
 * Stores one ECG analysis module so that calling the instance as a composable passes that module
 * and the caller's colour to Icon, at a fixed 24 dp size.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.utils.Icon

/**
 * The module is fixed at construction, and only the colour changes between calls.
 */
class ModuleIconContent(private val module: EcgAnalysisModules) {

    @Composable
    operator fun invoke(color: Color) {
        Icon(
            module,
            modifier = Modifier.size(24.dp),
            color = color
        )
    }

}
