/*
 * Shows the summary step of an ECG report request inside one scrolling column. It contains a
 * heading, ReportDetailsView labelled as telemedicine and given the report info, and a confirm
 * button aligned to the end. The view holds no state of its own besides the scroll position;
 * confirming only calls onConfirmRequest, and the caller decides what follows.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.records.ecg.ReportDetailsInfo
import vet.inpulse.app.registration.views.shared.ReportDetailsView
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.confirm
import zalnenex.app.generated.resources.report_checkout
import zalnenex.app.generated.resources.telemedicine

/**
 * Checkout step of an ECG report request: every detail that will be sent to the telemedicine
 * center, scrolling when long, and the button that confirms the request.
 */
@Composable
fun EcgReportCheckoutView(
    modifier: Modifier = Modifier,
    info: ReportDetailsInfo,
    onConfirmRequest: () -> Unit,
) {
    // verticalScroll comes before padding, so the 16 dp padding is part of the scrolled content
    // and moves with it rather than staying fixed.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(Res.string.report_checkout),
            style = MaterialTheme.typography.titleMedium,
        )
        // The telemedicine name is passed on its own as name, and the whole ReportDetailsInfo is
        // passed as infos.
        ReportDetailsView(
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(Res.string.telemedicine),
            name = info.telemedicineName,
            infos = info,
        )
        // A Column aligns its children to the start by default, so a full-width Box with CenterEnd
        // is what moves the button to the end edge.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            Button(onClick = onConfirmRequest) {
                Text(stringResource(Res.string.confirm))
            }
        }
    }
}
