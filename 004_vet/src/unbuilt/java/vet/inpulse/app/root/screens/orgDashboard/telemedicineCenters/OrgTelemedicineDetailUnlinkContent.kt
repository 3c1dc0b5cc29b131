/*
 * Wires the unlink-telemedicine confirmation view to the detail view model: cancelling clears the
 * shared dialog state, confirming requests the unlink and then clears it.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlin.uuid.Uuid
import vet.inpulse.app.root.viewModels.orgDashboard.OrgTelemedicineCenterDetailViewModel
import vet.inpulse.app.root.views.orgDashboard.telemed.UnlinkTelemedicineView

@Composable
private fun OrgTelemedicineDetailUnlinkContent(
    viewModel: OrgTelemedicineCenterDetailViewModel,
    centerId: Uuid,
    showConfirmUnlinkTelemedicineDialogDelegate: MutableState<Uuid?>
) {
    UnlinkTelemedicineView(
        modifier = Modifier.fillMaxWidth(),
        onCancelClick = { showConfirmUnlinkTelemedicineDialogDelegate.value = null },
        onConfirmClick = {
            viewModel.unlinkTelemedicineCenter(centerId)
            showConfirmUnlinkTelemedicineDialogDelegate.value = null
        }
    )
}
