/*
 * Renders one button, labelled with the localized appointment-profile start text, that forwards
 * each click to the view model's onClick handler.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel

@Suppress("NOTHING_TO_INLINE")
internal class AnestheticRecordProfileScreenContent13(
    private val viewModel: AnestheticRecordProfileViewModel
) : @Composable (() -> Unit) {
    @Composable
    override operator fun invoke() {
        // Keyed on viewModel, so the same bound reference is reused across recompositions until a
        // different view model is supplied.
        val onClick = remember(viewModel) { viewModel::onClick }
        Button(onClick = onClick) {
            Text(resources.localized.appointmentProfileStart)
        }
    }
}
