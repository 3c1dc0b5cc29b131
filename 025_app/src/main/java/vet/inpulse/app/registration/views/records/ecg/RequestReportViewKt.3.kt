package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.no_telemedicine_center_available
import zalnenex.app.generated.resources.no_telemedicine_centers_linked_to_this_org
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportState

@Composable
private fun ErrorStateContent(
    errorColor: Color,
    state: RequestReportState,
) {
    // Returning early lets callers pass any RequestReportState; every state except a
    // center-selection error renders nothing.
    if (state !is RequestReportState.SelectTelemedicineCenter.Error) {
        return
    }

    // The 32dp start padding matches the checkout view's start padding, so error and checkout
    // content line up.
    Row(
        modifier = Modifier
            .padding(start = 32.dp, top = 8.dp, bottom = 8.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon is left without a content description because the message text beside it
        // carries the meaning for accessibility.
        Icon(
            imageVector = Icons.Default.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = errorColor,
        )
        // The when needs no else branch only because the smart cast narrows state to the Error
        // type, so adding a new Error subtype will make this fail to compile until it is mapped to
        // a message here.
        val errorMessage = when (state) {
            is RequestReportState.SelectTelemedicineCenter.Error.Api -> getSelectTelemedicineApiError(
                error = state.error
            )

            RequestReportState.SelectTelemedicineCenter.Error.EmptyTelemedicineCenters -> stringResource(
                resource = Res.string.no_telemedicine_centers_linked_to_this_org
            )

            RequestReportState.SelectTelemedicineCenter.Error.NoTelemedicineCenterAvailable -> stringResource(
                resource = Res.string.no_telemedicine_center_available
            )
        }
        Text(
            text = errorMessage,
            modifier = Modifier.fillMaxWidth(),
            color = errorColor,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun CheckoutStateContent(
    onCheckoutConfirmRequest: () -> Unit,
    state: RequestReportState
) {
    // Only the WaitingCheckout state carries requestDetails, so the checkout view renders nothing
    // in any other state.
    if (state is RequestReportState.WaitingCheckout) {
        EcgReportCheckoutView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 32.dp),
            requestDetails = state.requestDetails,
            onCheckout = onCheckoutConfirmRequest,
        )
    }
}
