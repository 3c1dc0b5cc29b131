/*
 * Renders the request-report view's content from a RequestReportState. requestReportStateContent
 * hands the state to AnimatedContent, so each state change animates between the old and new
 * content. It passes its AnimatedContentScope, the state, the completion callback and the error
 * color on to animatedStateContent. errorStateContent runs inside such a scope and draws a row
 * only for SendExam.Error states, tinting both icon and text with the caller's error color.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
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
import zalnenex.app.generated.resources.an_unexpected_error_occurred

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportState

// Shows an error icon and message when sending the exam failed; nothing otherwise.
@Composable
private fun errorStateContent(
    errorColor: Color,
    animatedContentScope: AnimatedContentScope,
    requestReportState: RequestReportState,
) = animatedContentScope.run {
    // The is-check smart-casts state, so the when below needs no else branch and must list every
    // Error subtype it covers.
    requestReportState.let { state ->
        if (state is RequestReportState.SendExam.Error) {
            // The 32dp start padding indents the error row, and 8dp separates icon from text.
            Row(
                modifier = Modifier.padding(start = 32.dp, top = 8.dp, bottom = 8.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon has no content description because the text beside it carries the
                // message.
                Icon(
                    imageVector = Icons.Default.ErrorOutline,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = errorColor
                )

                // Synchronization errors build their message from the failed result, while
                // Unexpected errors always show one fixed string resource.
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = when (state) {
                        is RequestReportState.SendExam.Error.Synchronization -> getSendExamResultErrorMessage(
                            state.result
                        )

                        is RequestReportState.SendExam.Error.Unexpected -> stringResource(
                            Res.string.an_unexpected_error_occurred
                        )
                    },
                    color = errorColor,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * AnimatedContent passes its scope as this to the lambda, and errorStateContent needs that scope
 * as a parameter.
 */
@Composable
private fun requestReportStateContent(
    requestReportState: RequestReportState,
    onCompleteButtonRequest: () -> Unit,
    errorColor: Color
) = AnimatedContent(targetState = requestReportState) { state ->
    animatedStateContent(
        onCompleteButtonRequest,
        errorColor,
        this,
        state,
    )
}
