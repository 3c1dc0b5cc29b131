/*
 * Keeps three composable lambdas as fields of one object, so each is built once and can be reused:
 * a one-line amount label, a close icon, and a full-size infusion profile view given fixed inputs.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.amount_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.core.models.model.InfusionTimeUnit

object `ComposableSingletons$MonitorDrugInfusionProfileViewKt` {
  internal val `lambda$1487271553`: @Composable () -> Unit = @Composable {
    // The label is limited to a single line and cut with an ellipsis when too long, drawn in the
    // theme's outline colour.
    Text(
      stringResource(Res.string.amount_text),
      color = MaterialTheme.colorScheme.outline,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
  }

  internal val `lambda$316983741`: @Composable () -> Unit = @Composable {
    // A null content description gives screen readers no text to announce for this icon.
    Icon(Icons.Outlined.Close, null)
  }

  // Empty values and no-op callbacks
  internal val `lambda$585735939`: @Composable () -> Unit = @Composable {
    // Arguments are positional, so their order must match the view's parameter list exactly.
    MonitorDrugsInfusionProfileView(
      Modifier.fillMaxSize(),
      "",
      emptyList(),
      "",
      false,
      "",
      InfusionTimeUnit.HOURS,
      true,
      null,
      null,
      null,
      {},
      {},
      { },
      { },
      { _, _ -> },
      { _, _ -> },
      {},
      {},
    )
  }
}
