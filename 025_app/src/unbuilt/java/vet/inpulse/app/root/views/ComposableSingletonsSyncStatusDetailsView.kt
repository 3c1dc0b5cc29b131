/*
 * Holds fixed composable lambdas for a sync status details view: a title text, a back-arrow icon
 * and a body that renders a SyncStep inside animated content. The body branches on the step
 * subtype, and only an unsuccessful Completed step or a Failed step draws anything. All visible
 * strings come from generated resources and are resolved during composition.
 */
package vet.inpulse.app.root.views

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.completed_with_errors
import zalnenex.app.generated.resources.sync_details
import zalnenex.app.generated.resources.unknown_error
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.core.client.cloudSync.SyncStep

/**
 * As an object, these lambdas are created once on first access and the same instances are reused
 * on every recomposition.
 */
@Suppress("ktlint")
internal object `ComposableSingletons$SyncStatusDetailsViewKt` {
  val `lambda$-509366061`: @Composable () -> Unit = {
    Text(stringResource(Res.string.sync_details))
  }

  /**
   * The content description gives screen readers a localized label for the arrow.
   */
  val `lambda$-1188754381`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(Res.string.back_icon_description),
    )
  }

  // Shows the details of the last sync step: nothing while running, the failed elements
  // when completed with errors, and the error message when the sync failed.
  val `lambda$-486938145`: @Composable AnimatedContentScope.(SyncStep) -> Unit = { step ->
    when (step) {
      is SyncStep.Running -> {
      }
      is SyncStep.Completed -> {
        // A successful completion falls through and draws nothing.
        if (!step.success) {
          Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
          ) {
            // Wrapping the text lets the user select and copy the error details.
            SelectionContainer(modifier = Modifier.fillMaxWidth()) {
              Column {
                Text(
                  text = stringResource(Res.string.completed_with_errors) + ":",
                  color = MaterialTheme.colorScheme.outline,
                  style = MaterialTheme.typography.bodySmall,
                )
                // Each error gets its own line; error "Timeout", ref "A1" and id 7 give "Timeout:
                // A1 (7) ". An empty error list leaves only the header.
                step.errors.forEach { stepError ->
                  Text(
                    text = "${stepError.error}: ${stepError.ref} (${stepError.id}) ",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall,
                  )
                }
              }
            }
          }
        }
      }
      is SyncStep.Failed -> {
        // If the error is null or has no message, the localized unknown_error string is shown
        // instead.
        SelectionContainer {
          Text(
            text = step.error?.message ?: stringResource(Res.string.unknown_error),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall,
          )
        }
      }
    }
  }
}
