/*
 * Renders the body of a canceled-report card as a composable lambda with an AnimatedContentScope
 * receiver and an isClosed flag. Both branches show the same three label/value pairs: telemedicine
 * center, cancel reason and cancel comments. Each label uses a muted bodyMedium style above a
 * single-line bodyLarge value that ends in an ellipsis when it is too long. With isClosed true the
 * pairs stack in one column; otherwise they split into two columns at opposite edges. All
 * displayed data comes from the three immutable constructor values.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel_comments
import zalnenex.app.generated.resources.cancel_reason
import zalnenex.app.generated.resources.empty_comments
import zalnenex.app.generated.resources.telemedicine_center

import org.jetbrains.compose.resources.stringResource

/**
 * Kotlin passes the lambda receiver as the first invoke argument, so an instance can be used
 * anywhere a composable AnimatedContentScope.(Boolean) -> Unit is accepted.
 */
private class ReportCanceledCardViewContent(
  private val telemedicineCenter: String,
  private val reason: String,
  private val cancelComments: String?,
) : @Composable AnimatedContentScope.(isClosed: Boolean) -> Unit {

  @Composable
  override fun invoke(
    scope: AnimatedContentScope,
    isClosed: Boolean,
  ) {
    // Stacked order is center, then reason, then comments, with 8.dp spacers between the pairs.
    if (isClosed) {
      Column {
        Text(
          text = stringResource(Res.string.telemedicine_center),
          style = MaterialTheme.typography.bodyMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
          text = telemedicineCenter,
          style = MaterialTheme.typography.bodyLarge,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          )
        Spacer(Modifier.height(8.dp))
        Text(
          text = stringResource(Res.string.cancel_reason),
          style = MaterialTheme.typography.bodyMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
          text = reason,
          style = MaterialTheme.typography.bodyLarge,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(8.dp))
        Text(
          text = stringResource(Res.string.cancel_comments),
          style = MaterialTheme.typography.bodyMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // A null, empty or whitespace-only comment such as "  " shows the empty_comments resource
        // instead. The else branch compiles as a non-null String because the isNullOrBlank
        // contract rules out null there.
        Text(
          text = if (cancelComments.isNullOrBlank()) stringResource(Res.string.empty_comments) else cancelComments,
          style = MaterialTheme.typography.bodyLarge,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    } else {
      // SpaceBetween places the left column at the start and the right column at the end of the
      // full width. Top alignment lines up both first labels even though the columns have
      // different heights.
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
      ) {
        // Center and comments share the left column, leaving reason alone on the right.
        Column {
          Text(
            text = stringResource(Res.string.telemedicine_center),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
          Text(
            text = telemedicineCenter,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
          Spacer(Modifier.height(8.dp))
          Text(
            text = stringResource(Res.string.cancel_comments),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
          // This uses the same blank fallback as the stacked layout, so any change here should be
          // made in both places.
          Text(
            text = if (cancelComments.isNullOrBlank()) stringResource(Res.string.empty_comments) else cancelComments,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }
        Column {
          Text(
            text = stringResource(Res.string.cancel_reason),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
          Text(
            text = reason,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }
      }
    }
  }
}
