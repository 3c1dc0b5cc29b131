/*
 * Renders the outcome of a report request inside an animated content scope. When the state belongs
 * to the RequestReport family, Requested shows a success animation above a confirmation button,
 * Requesting shows nothing, and Error shows an icon beside a message from getRequestErrorMessage.
 * The caller supplies the error tint and the callback that the button fires.
 */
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import vet.inpulse.app.R
import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportState

// Animated content for the request report state: a success view with a
// completion button, nothing while requesting, or an error row.
@Composable
private fun AnimatedContentScope.RequestReportAnimatedContent(
    state: RequestReportState,
    errorColor: Color,
    onCompleteButtonRequest: () -> Unit,
) {
    // Only RequestReport subtypes draw anything here; every other RequestReportState falls to the
    // empty else branch.
    when (state) {
        is RequestReportState.RequestReport -> {
            // This width-filling modifier is shared by the success box and the error text, but the
            // button box builds its own.
            val modifier = Modifier.fillMaxWidth()
            // Requesting returns Unit, so no content is emitted for that state.
            when (state) {
                is RequestReportState.RequestReport.Requested -> {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The 32dp vertical padding frames the 192dp animation, centered across
                        // the full width.
                        Box(
                            modifier = modifier
                                .padding(vertical = 32.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            AnimatedSuccessView(
                                modifier = Modifier.size(192.dp)
                            )
                        }

                        // fillMaxSize makes this box take the column's remaining space, so
                        // BottomCenter pins the button to the bottom.
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.BottomCenter,
                        ) {
                            // requiredWidthIn overrides parent constraints, so in a 200dp-wide
                            // parent the button still measures 256dp and is centered, overflowing
                            // its bounds.
                            Button(
                                modifier = Modifier.requiredWidthIn(min = 256.dp, max = 400.dp),
                                onClick = onCompleteButtonRequest,
                            ) {
                                Text(stringResource(R.string.request_ecg_report_confirm_request))
                            }
                        }
                    }
                }

                is RequestReportState.RequestReport.Requesting -> Unit

                is RequestReportState.RequestReport.Error -> {
                    // The 32dp start padding indents the row, and 8dp spacing separates the 18dp
                    // icon from the text.
                    Row(
                        modifier = Modifier.padding(start = 32.dp, top = 8.dp, bottom = 8.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The null contentDescription leaves the message text as the only meaning
                        // for accessibility.
                        Icon(
                            imageVector = Icons.Default.ErrorOutline,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = errorColor,
                        )
                        // The fillMaxWidth modifier lets the message take the row width left after
                        // the icon and spacing.
                        Text(
                            modifier = modifier,
                            text = getRequestErrorMessage(state.error),
                            style = MaterialTheme.typography.bodyMedium,
                            color = errorColor,
                        )
                    }
                }
            }
        }

        else -> {}
    }
}
