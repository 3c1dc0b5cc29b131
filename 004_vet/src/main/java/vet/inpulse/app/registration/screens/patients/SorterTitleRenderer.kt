/*
 * Turns a patient sorter into its display title by resolving the sorter's string resource during
 * composition.
 */
package vet.inpulse.app.registration.screens.patients

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.patients.PatientSorter

object SorterTitleRenderer {
    @Composable
    operator fun invoke(sorter: PatientSorter): String {
        return stringResource(sorter.title)
    }
}
