package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportState

// Content shown for each report request state: a success animation with a
// completion button once requested, or the error message when the request failed.
@Composable
private fun AnimatedContentScope.requestReportViewContent(
    onCompleteButtonRequest: () -> Unit,
    errorColor: Color,
    state: RequestReportState,
) {
    // States outside RequestReport render nothing here, so this content stays empty until a
    // request has started.
    when (state) {
        is RequestReportState.RequestReport -> {
            // Requesting draws nothing, so the previous content is cleared while the request is in
            // flight.
            when (state) {
                is RequestReportState.RequestReport.Requested -> {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            AnimatedSuccessView(modifier = Modifier.size(192.dp))
                        }

                        // fillMaxSize takes the space left below the animation, so BottomCenter
                        // pins the button to the bottom edge rather than directly under the
                        // animation.
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.BottomCenter,
                        ) {
                            // requiredWidthIn keeps the button between 256 and 400 dp even if the
                            // parent offers less, so on narrow screens it can overflow instead of
                            // shrinking.
                            Button(
                                onClick = onCompleteButtonRequest,
                                modifier = Modifier.requiredWidthIn(256.dp, 400.dp),
                                content = {
                                    Text(text = "OK")
                                },
                            )
                        }
                    }
                }

                is RequestReportState.RequestReport.Error -> {
                    Row(
                        modifier = Modifier.padding(start = 32.dp, bottom = 8.dp, top = 8.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // contentDescription is null because the message text beside it already
                        // carries the meaning for accessibility services.
                        Icon(
                            Icons.Default.ErrorOutline,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = errorColor,
                        )

                        // The text fills the rest of the row after the 18 dp icon and 8 dp gap, so
                        // long messages wrap instead of pushing past the edge.
                        Text(
                            text = getRequestErrorMessage(state.error),
                            modifier = Modifier.fillMaxWidth(),
                            color = errorColor,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                is RequestReportState.RequestReport.Requesting -> {}
            }
        }

        else -> {}
    }
}
