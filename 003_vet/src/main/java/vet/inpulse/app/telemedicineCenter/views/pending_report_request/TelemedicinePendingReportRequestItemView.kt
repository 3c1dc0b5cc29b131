/*
 * Draws one selectable card for a pending remote report request, built from shared views. The
 * caller's selection flag drives both the card and the timer, and the caller's modifier styles the
 * inner column rather than the card. Inside that column the layout runs from top to bottom: a row
 * of status chips, the patient's name, species and breed with the search keyword, then a row with
 * the request date and a timer. The timer is left out when the request has no due date. A preview
 * fills in sample data with random ids and the current time.
 */
package vet.inpulse.app.telemedicineCenter.views.pending_report_request

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlin.uuid.Uuid
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.shared.views.PatientBaseInfoView
import vet.inpulse.app.shared.views.SelectableCardView
import vet.inpulse.app.shared.views.TimerText
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.app.telemedicineCenter.views.shared.BlockedChipView
import vet.inpulse.app.telemedicineCenter.views.shared.ReportRequestRequestDateView
import vet.inpulse.app.telemedicineCenter.views.shared.UrgentChipView
import vet.inpulse.app.theme.AppTheme

@Composable
fun TelemedicinePendingReportRequestItemView(
    modifier: Modifier = Modifier,
    telemedicineItem: RemoteReportRequestItem.Pending,
    keyword: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // One icon size shared by the chips, the request date and the timer, so the icons line up at
    // the same scale.
    val iconsSize: Dp = 18.dp

    SelectableCardView(
        isSelected = isSelected,
    ) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The chips wrap onto new lines when space runs out, and the row is empty when the
            // request is neither urgent nor locked. The click callback is passed only to these
            // chips.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (telemedicineItem.isUrgent) {
                    UrgentChipView(iconSize = iconsSize, onClick = onClick)
                }
                if (telemedicineItem.isLocked) {
                    BlockedChipView(iconSize = iconsSize, onClick = onClick)
                }
            }
            PatientBaseInfoView(
                patientName = telemedicineItem.patientName,
                patientSpecies = telemedicineItem.patientSpecies,
                patientBreed = telemedicineItem.patientBreed,
                keyword = keyword,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                ReportRequestRequestDateView(
                    requestDate = telemedicineItem.requestDate,
                    iconSize = iconsSize,
                )
                // The due date goes in as the timer's remainingTime, together with the card's
                // selection state.
                RemainingTimerView(
                    remainingTime = telemedicineItem.dueDate,
                    isSelected = isSelected,
                    iconsSize = iconsSize
                )
            }
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.End
            ) {

            }
        }
    }
}

@Composable
private fun RemainingTimerView(modifier: Modifier = Modifier, remainingTime: Long?, isSelected: Boolean, iconsSize: Dp) {
    // If there is no due date the function returns at once and draws nothing, which leaves the
    // request date alone in the row.
    remainingTime ?: return
    TimerText(modifier, remainingTime, isSelected, iconsSize = iconsSize)
}

@Preview
@Composable
fun TelemedicinePendingReportRequestItemViewPreview() {
    val caseId = Uuid.random()
    val vetClinicId = Uuid.random()
    // Epoch milliseconds, the same unit as requestDate.
    val now = kotlin.time.Clock.System.now().toEpochMilliseconds()
    // With dueDate null the preview shows no timer, and with both flags false it shows no chips.
    val previewRequest = RemoteReportRequestItem.Pending(
        id = caseId,
        telemedicineCenterId = vetClinicId,
        telemedicineCenterName = "Telemed Center 1",
        telemedicineCenterPictureUrl = null,
        patientName = "Patient 1",
        patientSpecies = null,
        patientBreed = null,
        requestDate = now,
        isLocked = false,
        dueDate = null,
        isUrgent = false
    )
    AppTheme {
        TelemedicinePendingReportRequestItemView(
            telemedicineItem = previewRequest,
            keyword = "ru",
            isSelected = true,
            onClick = remember { {} })
    }
}
