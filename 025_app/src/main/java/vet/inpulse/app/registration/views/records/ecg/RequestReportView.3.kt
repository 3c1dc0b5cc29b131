package vet.inpulse.app.registration.views.records.ecg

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

// Error content of the animated request report area: the error text beside an error icon.
@Composable
private fun AnimatedContentScope.RequestReportErrorContent(
    errorColor: Color,
    state: RequestReportState
) {
    // Any state other than SendExam.Error renders nothing, so this content collapses to empty
    // while the exam is not in an error state.
    if (state is RequestReportState.SendExam.Error) {
        Row(
            modifier = Modifier
                .padding(start = 32.dp, top = 8.dp, bottom = 8.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, with a null content description, because the text beside it
            // already states the error.
            Icon(
                imageVector = Icons.Default.ErrorOutline,
                contentDescription = null,
                tint = errorColor,
                modifier = Modifier.size(18.dp),
            )
            // The when has no else branch, so it only compiles while Synchronization and
            // Unexpected are the only subtypes of SendExam.Error; adding a subtype forces a branch
            // here.
            val errorMessage = when(state) {
                is RequestReportState.SendExam.Error.Synchronization -> {
                    // Synchronization errors carry a result, so the message is derived from it
                    // rather than using a fixed string.
                    getSendExamResultErrorMessage(state.result)
                }
                is RequestReportState.SendExam.Error.Unexpected -> {
                    stringResource(Res.string.an_unexpected_error_occurred)
                }
            }
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = errorMessage,
                style = MaterialTheme.typography.bodyMedium,
                color = errorColor,
            )
        }
    }
}
