/*
 * Holds six fixed composable lambdas: back-arrow, delete and check icons, delete and save labels,
 * and an unsaved-changes warning. Each is stored once in an object property, so every caller
 * reuses the same lambda instance instead of creating a new one on each composition. Strings are
 * looked up through stringResource only when a lambda composes, so they follow the current locale.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.delete_icon_description
import zalnenex.app.generated.resources.delete_text
import zalnenex.app.generated.resources.save_icon_description
import zalnenex.app.generated.resources.save_text
import zalnenex.app.generated.resources.unsaved_changes_warning
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsAnestheticRecordProfileScreen {
  /**
   * The content description lets accessibility services announce the icon.
   */
  val `lambda-1`:
      @Composable
      @Suppress("ktlint:standard:function-naming")
      () -> Unit =
      {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            stringResource(Res.string.back_icon_description),
        )
      }

  val `lambda-2`:
      @Composable
      @Suppress("ktlint:standard:function-naming")
      () -> Unit =
      {
        Icon(
            Icons.Default.Delete,
            stringResource(Res.string.delete_icon_description),
        )
      }

  val `lambda-3`:
      @Composable
      @Suppress("ktlint:standard:function-naming")
      () -> Unit =
      {
        Icon(Icons.Default.Check, stringResource(Res.string.save_icon_description))
      }

  /**
   * The RowScope receiver lets this fill a row-scoped content slot. Text itself ignores the
   * receiver.
   */
  val `lambda-4`:
      @Composable
      @Suppress("ktlint:standard:function-naming")
      RowScope.() -> Unit =
      {
        Text(stringResource(Res.string.delete_text))
      }

  val `lambda-5`:
      @Composable
      @Suppress("ktlint:standard:function-naming")
      RowScope.() -> Unit =
      {
        Text(stringResource(Res.string.save_text))
      }

  /**
   * bodyMedium is read from the enclosing MaterialTheme, so the warning's font and size follow
   * whatever theme wraps the call site.
   */
  val `lambda-6`:
      @Composable
      @Suppress("ktlint:standard:function-naming")
      () -> Unit =
      {
        Text(
            stringResource(Res.string.unsaved_changes_warning),
            style = MaterialTheme.typography.bodyMedium,
        )
      }
}
