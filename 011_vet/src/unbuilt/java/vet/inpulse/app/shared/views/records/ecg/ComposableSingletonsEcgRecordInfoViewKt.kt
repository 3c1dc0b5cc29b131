/*
 * Holds two composable lambdas that each render a single Text label, one for comments and one for
 * drugs.
 */
package vet.inpulse.app.shared.views.records.ecg

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.drugs
import org.jetbrains.compose.resources.stringResource

// Shared composable lambdas used by the ECG record info view
object `ComposableSingletons$EcgRecordInfoViewKt` {
  /**
   * stringResource is called during composition, so the label text is looked up each time the
   * lambda is composed.
   */
  internal val `lambda$780922246`: @Composable () -> Unit = {
    Text(stringResource(Res.string.comments_text))
  }

  internal val `lambda$441990653`: @Composable () -> Unit = {
    Text(stringResource(Res.string.drugs))
  }
}
