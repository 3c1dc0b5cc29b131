/*
 * Holds two composable lambdas, each built once under a fixed key and untracked, so every caller
 * reuses the same instance: one draws the localized exam info title, the other a back-arrow icon.
 * Both bodies check the changed bitmask before drawing or skipping.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.exam_info
import org.jetbrains.compose.resources.stringResource

// Shared composable lambdas used by AcquisitionPatientInfoDialogView.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$AcquisitionPatientInfoDialogViewKt` {
  // Dialog title: full-width exam info text.
  internal val `lambda$1089242198`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1089242198, tracked = false, block = { composer: Composer, changed: Int ->
      if (composer.shouldExecute((changed and 0x3) != 0x2, changed and 0x1)) {
          // With changed = 0, (0 and 3) is 0, not 2, so the text must be drawn; it spans the full
          // width.
          Text(
              stringResource(Res.string.exam_info), modifier = Modifier.fillMaxWidth())
      } else {
          // With changed = 2 the bits read as unchanged, so the composer may skip and keep the
          // title already shown.
          composer.skipToGroupEnd()
      }
  }) as Function2<Composer, Int, Unit>

  // Back navigation icon.
  internal val `lambda$2010004726`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 2010004726, tracked = false, block = { composer: Composer, changed: Int ->
      if (composer.shouldExecute((changed and 0x3) != 0x2, changed and 0x1)) {
          // A null content description gives the arrow no spoken label.
          Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
      } else {
          composer.skipToGroupEnd()
      }
  }) as Function2<Composer, Int, Unit>
}
