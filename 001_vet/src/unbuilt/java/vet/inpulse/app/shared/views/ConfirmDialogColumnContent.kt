/*
 * Builds a confirm dialog body as a padded column of a title, caller-supplied support content,
 * then the three button slots handed to ConfirmDialogTargetContent inside an AnimatedContent.
 * Which content shows depends on whether totalWidthDelegate holds more than 380 dp; this class
 * only reads that state, so its owner must write the width.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class ConfirmDialogColumnContent(
    private val title: String,
    private val supportContent: @Composable () -> Unit,
    private val totalWidthDelegate: MutableState<Dp>,
    private val cancelButton: @Composable () -> Unit,
    private val discardChangesButton: @Composable () -> Unit,
    private val confirmButton: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.End
        ) {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.titleMedium
            )
            supportContent()
            // The comparison is strict, so 400 dp gives true and exactly 380 dp gives false;
            // reading the state here recomposes this block whenever the width changes.
            AnimatedContent(
                targetState = totalWidthDelegate.value > 380.dp,
                content = ConfirmDialogTargetContent(
                    cancelButton = cancelButton,
                    discardChangesButton = discardChangesButton,
                    confirmButton = confirmButton
                )
            )
        }
    }
}
