/*
 * Renders the confirm button of the local-report deletion dialog. It reads the report id that
 * other code stored in shared state and hands it to the view model for deletion.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.delete
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel

/**
 * The caller owns both states. The dialog flag is set to false on click, while the id is only read
 * here and never reset.
 */
@OptIn(ExperimentalUuidApi::class)
internal class EcgRecordProfileScreenDeleteReportButton(
    private val confirmLocalReportDeleteDialog: MutableState<Boolean>,
    private val localReportIdToDelete: MutableState<Uuid?>,
    private val viewModel: EcgRecordProfileViewModel,
) {
    @Composable
    operator fun invoke() {
        // The dialog is hidden first, so a click while the id is null still closes it and returns
        // without deleting anything. With an id set, deleteLocalReport receives that exact Uuid.
        Button(
            onClick = {
                confirmLocalReportDeleteDialog.value = false
                val localReportId = localReportIdToDelete.value ?: return@Button
                viewModel.deleteLocalReport(localReportId)
            },
            colors = ButtonDefaults.buttonColors().copy(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ),
        ) { Text(stringResource(Res.string.delete)) }
    }
}
