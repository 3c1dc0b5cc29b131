/*
 * Shows the post-anesthetic tab of an anesthetic record, using two text values held by a shared
 * record view model. It reads both values from the model and passes them to the view, and it sends
 * each edit back to the model through its change methods.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import kotlin.uuid.Uuid
import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel
import vet.inpulse.app.registration.views.records.anesthetic.AnestheticRecordPostView

@Composable
fun Screen.AnestheticRecordPostTab(recordId: Uuid) {
    // The model is scoped to the receiving Screen and keyed by its type. Other calls for this type
    // on the same screen therefore get the same instance. The factory runs only when no instance
    // is stored, so a later recordId does not replace the model.
    val viewModel = rememberScreenModel { AnestheticRecordProfileViewModel(recordId) }

    val medicationDescription by viewModel.postAnestheticMedication.collectAsState()
    val observationsDescription by viewModel.postAnestheticComments.collectAsState()

    val modifier = Modifier
        .fillMaxWidth()
        .padding(
            horizontal = 16.dp,
            vertical = 8.dp
        )

    // The arguments are positional and paired by order: medication text and then comments text,
    // followed by their callbacks in the same order. Swapping any two would cross-wire the fields.
    AnestheticRecordPostView(
        modifier,
        medicationDescription,
        observationsDescription,
        { viewModel.changePostAnestheticMedication(it) },
        { viewModel.changePostAnestheticComments(it) }
    )
}
