package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.select_telemedicine_center
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportState
import vet.inpulse.app.registration.viewModels.records.ecg.TelemedicineCenterItem
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

// List of telemedicine centers shown inside the animated content: a title line, then one
// item per center, each wired to the selection callback.
@OptIn(ExperimentalUuidApi::class)
@Composable
private fun TelemedicineCenterList(
    requestReportState: RequestReportState,
    onSelectTelemedicineCenterRequest: (Uuid) -> Unit,
    selectedTelemedicineCenter: State<Uuid>,
    animatedContentScope: AnimatedContentScope,
    telemedCenters: List<TelemedicineCenterItem>,
) {
    // An empty list renders nothing at all, not even the title, so the user never sees a heading
    // with no choices under it.
    if (telemedCenters.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = stringResource(Res.string.select_telemedicine_center),
                modifier = Modifier.fillMaxWidth().padding(start = 32.dp, bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Items appear in list order, each with the same padding as the title.
            telemedCenters.forEach { itemState ->
                val center = itemState.center
                // The already-requested flag goes to the item as is; this list does not block
                // clicks on it.
                val alreadyRequested = itemState.alreadyRequested
                // Items stay clickable only in the Loaded selection state or while waiting for
                // checkout; in any other state they are still shown but disabled. Selection
                // compares each center's id with the id read from the selected-center state, so at
                // most one item matches when ids are distinct.
                TelemedicineCenterItemView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 32.dp, vertical = 4.dp),
                    center = center,
                    alreadyRequested = alreadyRequested,
                    selected = itemState.center.id == selectedTelemedicineCenterId(selectedTelemedicineCenter),
                    enabled = (requestReportState is RequestReportState.SelectTelemedicineCenter.Loaded || requestReportState is RequestReportState.WaitingCheckout),
                    onClick = {
                        onSelectTelemedicineCenterRequest(itemState.center.id)
                    }
                )
            }
        }
    }
}
