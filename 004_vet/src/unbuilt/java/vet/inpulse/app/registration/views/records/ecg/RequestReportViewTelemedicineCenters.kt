/*
 * Shows a heading and a list of telemedicine centers to choose from, each with its selection state
 * and whether a request was already made. The current choice is read from a State passed in, and
 * reading it during composition makes the list recompose when it changes. A click only forwards
 * the center id to the callback, so the selection shows only after the caller updates that State.
 */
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
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.records.ecg.TelemedicineCenterItem

@OptIn(ExperimentalUuidApi::class)
internal class RequestReportViewTelemedicineCenters(
    private val selectedTelemedicineCenterDelegate: State<Uuid?>,
    private val onSelectTelemedicineCenterRequest: (telemedicineCenterId: Uuid) -> Unit,
) {

    @Composable
    fun AnimatedContentScope.Content(telemedCenters: List<TelemedicineCenterItem>) {
        // An empty list emits nothing, not even the heading.
        if (telemedCenters.isNotEmpty()) Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 0.dp, start = 32.dp, end = 0.dp, bottom = 8.dp),
                text = stringResource(Res.string.select_telemedicine_center),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )

            // For a stored id X, only center X gets selected=true and every item gets
            // unselected=false. For a null value, every item gets selected=false and
            // unselected=true.
            telemedCenters.forEach { itemState ->
                TelemedicineCenterItemView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 32.dp, vertical = 4.dp),
                    telemedicineCenter = itemState.center,
                    alreadyRequested = itemState.alreadyRequested,
                    selected = itemState.center.id == selectedTelemedicineCenterDelegate.value,
                    unselected = selectedTelemedicineCenterDelegate.value == null,
                    onClick = { onSelectTelemedicineCenterRequest(itemState.center.id) }
                )
            }
        }
    }
}
