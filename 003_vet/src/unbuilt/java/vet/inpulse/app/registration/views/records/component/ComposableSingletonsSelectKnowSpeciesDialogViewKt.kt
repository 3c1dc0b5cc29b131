/*
 * Keeps two fixed composable lambdas for the species selection dialog: one shows the localized
 * select-species text as a title, and the other draws a back arrow with a localized description.
 * The arrow is auto-mirrored, so it flips in right-to-left layouts and one icon serves both
 * directions. Each lambda is created once, as a val on an object.
 */
package vet.inpulse.app.registration.views.records.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.select_species_text
import org.jetbrains.compose.resources.stringResource

object `ComposableSingletons$SelectKnowSpeciesDialogViewKt` {
  // Start of restart group: Lambda #1
  internal val `lambda$1557266747`: @Composable () -> Unit = { 
    Text(stringResource(Res.string.select_species_text))
  }

  // Start of restart group: Lambda #2
  internal val `lambda$22835675`: @Composable () -> Unit = { 
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(Res.string.back_icon_description)
    )
  }
}
