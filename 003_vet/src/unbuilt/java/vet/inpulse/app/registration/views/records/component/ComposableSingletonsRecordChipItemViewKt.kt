/*
 * Holds four fixed composable lambdas. Each draws a Material 3 Icon from a generated drawable
 * resource, with a localized content description, at the shared 18 dp iconSize. Three pair a
 * drawable with a record-type description: anesthetic, NIBP and ECG. The fourth draws a question
 * mark described as an unknown record. Because each lambda is a val on an object, it is built
 * once, and the same instance is reused wherever it is passed.
 */
package vet.inpulse.app.registration.views.records.component

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.anesthetic_record
import zalnenex.app.generated.resources.browse_activity
import zalnenex.app.generated.resources.cardiology
import zalnenex.app.generated.resources.earthquake
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.nibp_record
import zalnenex.app.generated.resources.question_mark
import zalnenex.app.generated.resources.unknown_record_icon_description
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * painterResource and stringResource run at composition time, not when the object is created, so
 * each description follows the current locale. Changing iconSize in RecordChipItemViewKt resizes
 * all four icons together.
 */
object `ComposableSingletons$RecordChipItemViewKt` {
  // Start of restart group: Lambda #1
  internal val `lambda$123618754`: @Composable () -> Unit = { 
    Icon(
      painter = painterResource(Res.drawable.browse_activity),
      contentDescription = stringResource(Res.string.anesthetic_record),
      modifier = Modifier.size(iconSize)
    )
  }

  // Start of restart group: Lambda #2
  internal val `lambda$1009936497`: @Composable () -> Unit = { 
    Icon(
      painter = painterResource(Res.drawable.earthquake),
      contentDescription = stringResource(Res.string.nibp_record),
      modifier = Modifier.size(iconSize)
    )
  }

  // Start of restart group: Lambda #3
  internal val `lambda$877174669`: @Composable () -> Unit = { 
    Icon(
      painter = painterResource(Res.drawable.cardiology),
      contentDescription = stringResource(Res.string.ecg_record),
      modifier = Modifier.size(iconSize)
    )
  }

  // Start of restart group: Lambda #4
  internal val `lambda$1665694292`: @Composable () -> Unit = { 
    Icon(
      painter = painterResource(Res.drawable.question_mark),
      contentDescription = stringResource(Res.string.unknown_record_icon_description),
      modifier = Modifier.size(iconSize)
    )
  }
}
