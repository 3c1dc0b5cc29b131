package vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel_comment_length_message

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason

/**
 * Content of the animated area below the cancel comment field: shows the minimum
 * comment length hint once a reason is picked and the comment is still too short,
 * otherwise keeps the same vertical space with a spacer.
 */
@Composable
internal fun AnimatedContentScope.CancelExamCommentLengthContent(
    commentLengthReached: Boolean,
    commentMinimumLength: Int,
    reasonState: MutableState<TelemedicineReportRequestCancelReason?>,
) {
    // Reading the state's value here subscribes this composable to it, so picking or clearing a
    // reason recomposes the hint without the caller passing the reason separately.
    val reason = reasonState.value
    // The hint appears only when both hold: no reason picked means no hint even for an empty
    // comment.
    if (!commentLengthReached && reason != null) {
        Text(
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodySmall,
            text = stringResource(
                Res.string.cancel_comment_length_message,
                commentMinimumLength
            )
        )
    } else {
        // Fills the slot when the hint is hidden, so the animated area switches between two
        // children instead of collapsing to nothing.
        Spacer(modifier = Modifier.height(16.dp))
    }
}
