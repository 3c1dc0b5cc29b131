/*
 * Shows the feedback slot under an unlock-reason input: blank space when the reason is valid,
 * otherwise a small right-aligned hint giving the required minimum length. The class is a
 * composable function with an AnimatedContentScope receiver and a Boolean argument. That is the
 * shape of AnimatedContent's content lambda, so it can be passed straight in as that lambda.
 */
package vet.inpulse.app.telemedicineCenter.views.pending_report_request.dialogs

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.unlock_reason_length_message

import org.jetbrains.compose.resources.stringResource

class ReasonLengthMessage(private val reasonMinimumLength : Int) : @Composable AnimatedContentScope.(Boolean) -> Unit{
    @Composable
    override fun invoke(scope: AnimatedContentScope, isValid: Boolean) {
        if(isValid){
            Spacer(modifier = Modifier.height(16.dp))
        }
        else{
            // The minimum length is passed as the format argument of the string resource, so the
            // hint shows that number.
            val unlockReasonLengthMessage = stringResource(Res.string.unlock_reason_length_message, reasonMinimumLength)
            Text(
                text = unlockReasonLengthMessage,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.End,
            )
        }
    }
}
