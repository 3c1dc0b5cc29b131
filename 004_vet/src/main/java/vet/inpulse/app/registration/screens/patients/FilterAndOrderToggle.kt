/*
 * Shows an icon button that opens or closes the patient list's filter-and-order panel by asking
 * the view model to set the opposite of the current visibility.
 */
package vet.inpulse.app.registration.screens.patients

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FilterAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import vet.inpulse.app.registration.viewModels.patients.PatientListViewModel

@Composable
fun FilterAndOrderToggle(
    viewModel: PatientListViewModel,
    showFilterAndOrder: State<Boolean>
) {
    // Keyed on both inputs so the click lambda stays the same across recompositions; it reads
    // showFilterAndOrder.value at click time, so it flips the latest visibility and not one
    // captured when remembered.
    val onClicked = remember(viewModel, showFilterAndOrder) {
        {
            viewModel.changeShowFilterAndOrder(!showFilterAndOrder.value)
        }
    }

    IconButton(
        onClick = onClicked,
        content = {
            Icon(
                imageVector = Icons.Rounded.FilterAlt,
                contentDescription = null,
            )
        }
    )
}
