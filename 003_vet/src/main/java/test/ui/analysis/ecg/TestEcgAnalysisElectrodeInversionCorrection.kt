/*
 * Opens a desktop window that shows the electrode inversion correction dialog in the light theme,
 * backed by a remembered list of corrections, so its add and remove callbacks can be tried by
 * hand.
 */
package test.ui.analysis.ecg

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.singleWindowApplication
import vet.inpulse.app.analysis.ecg.views.EcgAnalysisElectrodeInversionCorrectionDialogView
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.theme.AppTheme

fun main() {
    singleWindowApplication {
        AppTheme(darkTheme = false) {
            val corrections = remember { mutableStateOf(listOf<ElectrodeInversionCorrectionType>()) }
            // Keyed on the list itself, so the initial empty list is printed once, and so is each
            // new list assigned after it.
            LaunchedEffect(corrections.value) {
                println("Corrections: ${corrections.value}")
            }
            // Each callback assigns a new list instead of changing the old one, which triggers
            // recomposition; removing index 1 from [A, B, C] leaves [A, C].
            EcgAnalysisElectrodeInversionCorrectionDialogView(
                corrections = corrections.value,
                onAddCorrectionRequest = {
                    corrections.value = corrections.value + it
                },
                onRemoveCorrectionRequest = { index ->
                    corrections.value = corrections.value.filterIndexed { i, _ -> i != index }
                },
                onDismissRequest = {},
            )

        }
    }
}
