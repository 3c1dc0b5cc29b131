/*
 * Shows the checkout confirmation view only when the request-report state is WaitingCheckout. It
 * passes that state's request details and the confirm callback given at construction, and shows
 * nothing for any other state.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportState

/**
 * Content for the WaitingCheckout state - shows checkout confirmation view.
 */
internal class WaitingCheckoutContent(private val onCheckoutConfirmRequest: () -> Unit) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        state: RequestReportState,
    ) {
        // The smart cast here gives access to requestDetails.
        if (state is RequestReportState.WaitingCheckout) {
            EcgReportCheckoutView(
                requestDetails = state.requestDetails,
                onConfirm = onCheckoutConfirmRequest,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 32.dp),
            )
        }
    }
}
