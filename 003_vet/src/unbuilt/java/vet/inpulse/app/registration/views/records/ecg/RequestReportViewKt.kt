/*
 * Renders the report-request part of an ECG record: a list of telemedicine centers to pick from,
 * followed by the current request status. Both parts read Compose state passed in by the caller,
 * and each animates on its own through a separate AnimatedContent. Picking a row only reports the
 * center id through onSelectTelemedicineCenterRequest. The highlighted row changes once the caller
 * updates selectedTelemedicineCenter, so the selection is owned outside this function.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.select_telemedicine_center
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportState
import vet.inpulse.app.registration.viewModels.records.ecg.TelemedicineCenterItem

/**
 * Shows the telemedicine center picker above the report request status.
 */
@Composable
private fun requestReportContent(
    requestReportState: RequestReportState,
    telemedicineCenters: State<List<TelemedicineCenterItem>>,
    onSelectTelemedicineCenterRequest: (centerId: Uuid) -> Unit,
    selectedTelemedicineCenter: State<Uuid?>,
    errorColor: Color,
) {
    // Animates whenever the list value changes. An empty list renders nothing, not even the
    // heading.
    AnimatedContent(
        targetState = telemedicineCenters.value,
    ) { telemedCenters ->
        if (telemedCenters.isNotEmpty()) {
            // The gaps add up. The heading's 8dp bottom padding, the 8dp spacing and a row's 4dp
            // top padding put 20dp between the heading and the first row. Two rows sit 4 + 8 + 4 =
            // 16dp apart.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only the start edge is inset by 32dp, which matches the rows' 32dp horizontal
                // padding, so the heading lines up with the row content.
                Text(
                    stringResource(Res.string.select_telemedicine_center),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = 32.dp,
                            top = 0.dp,
                            end = 0.dp,
                            bottom = 8.dp,
                        ),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // When nothing is selected, isSelected is false for every row, since a center id
                // never equals null.
                telemedCenters.forEach { itemState ->
                    TelemedicineCenterItemView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = 32.dp,
                                vertical = 4.dp,
                            ),
                        item = itemState.center,
                        selected = itemState.alreadyRequested,
                        isSelected = itemState.center.id == selectedTelemedicineCenter.value,
                        singleCenter = telemedCenters.size == 1,
                        onSelect = remember(onSelectTelemedicineCenterRequest, itemState) {
                            {
                                // The lambda is remembered per callback and item, so a row gets a
                                // new onSelect only when one of them changes. It passes just the
                                // center id and leaves the selection change to the caller.
                                onSelectTelemedicineCenterRequest(
                                    itemState.center.id,
                                )
                            }
                        },
                    )
                }
            }
        }
    }
    // Runs separately from the center list, so status changes animate without touching it. Its
    // scope is passed on so the status view can use animated-content modifiers.
    AnimatedContent(
        targetState = requestReportState,
    ) { status ->
        requestStatusContent(
            errorColor = errorColor,
            animatedContentScope = this,
            state = status,
        )
    }
}
