/*
 * Renders a button that opens the export dialog through the view model's showExportDialog; its
 * label comes from a shared composable lambda.
 */
package vet.inpulse.app.registration.screens.records.nibp

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel

internal class NibpRecordProfileScreenContent13(
    private val viewModel: NibpRecordProfileViewModel,
) {
    @Composable
    operator fun invoke() {
        // Keyed on viewModel, so the same handler is kept across recompositions until a different
        // view model is passed in.
        val onClick = remember(viewModel) { viewModel::showExportDialog }
        Button(
            onClick = onClick,
            content = `ComposableSingletons$NibpRecordProfileScreenKt`.`lambda$191330387`,
        )
    }
}
