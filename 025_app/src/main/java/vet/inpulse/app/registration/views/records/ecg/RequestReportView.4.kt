package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.try_again
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportState
import vet.inpulse.app.registration.viewModels.records.ecg.isBusy

// Animates between the available telemedicine centers, then shows the error for the current state.
@Composable
private fun telemedicineCenterSection(
    requestReportState: RequestReportState,
    telemedicineCenters: State<List<TelemedicineCenterItem>>,
    onSelectTelemedicineCenterRequest: (TelemedicineCenterItem) -> Unit,
    selectedTelemedicineCenter: State<TelemedicineCenterItem?>,
    errorColor: Color,
) {
    // Keyed on the list value, so the content animates only when a different list is emitted;
    // changes to the selection alone are read inside without re-running the transition.
    AnimatedContent(telemedicineCenters.value) { centers ->
        telemedicineCenterContent(
            requestReportState,
            onSelectTelemedicineCenterRequest,
            selectedTelemedicineCenter,
            centers
        )
    }
    // This is keyed on the whole state rather than the centers list, so any state change animates
    // the error area even when the centers are unchanged.
    AnimatedContent(requestReportState) { state ->
        errorContent(errorColor, state)
    }
}

@Composable
private fun checkoutSection(
    requestReportState: RequestReportState,
    onCheckoutConfirmRequest: () -> Unit,
) {
    AnimatedContent(requestReportState) { state ->
        checkoutConfirmContent(onCheckoutConfirmRequest, state)
    }
}

@Composable
private fun errorSection(
    requestReportState: RequestReportState,
    errorColor: Color,
) {
    AnimatedContent(requestReportState) { state ->
        errorStateContent(errorColor, state)
    }
}

@Composable
private fun completeSection(
    requestReportState: RequestReportState,
    onCompleteButtonRequest: () -> Unit,
    errorColor: Color,
) {
    AnimatedContent(requestReportState) { state ->
        completeButtonContent(onCompleteButtonRequest, errorColor, state)
    }
}

// Shows a progress indicator while the request is busy, otherwise the "try again" text.
@Composable
private fun RowScope.tryAgainLabel(requestReportState: RequestReportState) {
    // Busy is checked once here and again for the button's enabled flag; both read the same state,
    // so the spinner appears exactly while clicks are blocked.
    if (isBusy(requestReportState)) {
        // The 24.dp size and 2.dp stroke keep the spinner about the height of the text it
        // replaces, so the button does not resize when the label swaps.
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Text(
            text = stringResource(Res.string.try_again),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

@Composable
private fun AnimatedVisibilityScope.tryAgainSection(
    onTryAgainRequest: () -> Unit,
    requestReportState: RequestReportState
) {
    // The full-width Box centers the button, and the vertical padding separates it from the
    // content around it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Button(
            onClick = onTryAgainRequest,
            enabled = !isBusy(requestReportState)
        ) {
            tryAgainLabel(requestReportState)
        }
    }
}
