/*
 * Holds composable lambdas as fields of a singleton object, so each lambda is created once and the
 * same instance is reused on every recomposition. The icon and placeholder entries look up their
 * strings through stringResource while composing, so the text follows the current resources. The
 * two sample entries pass fixed values and empty callbacks.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clear_text_field_icon_description
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.password_text

import org.jetbrains.compose.resources.stringResource

// Shared composable lambdas (icons, placeholders and sample fields) used by the text fields in this package.
object `ComposableSingletons$TextFieldsKt` {
  /**
   * Filled Clear icon carrying the clear-field description, so accessibility services announce the
   * icon's purpose instead of skipping it.
   */
  internal val `lambda$_941472551`: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Clear,
        contentDescription = stringResource(Res.string.clear_text_field_icon_description),
    )
  }

  /**
   * Email placeholder tinted with the theme's outline colour, so it looks fainter than entered
   * text and follows theme changes.
   */
  internal val `lambda$1980542354`: @Composable () -> Unit = {
    Text(
        text = stringResource(Res.string.email_text),
        color = MaterialTheme.colorScheme.outline,
    )
  }

  /**
   * Outlined Close icon with the same clear-field description as the filled variant above.
   */
  internal val `lambda$737930966`: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = stringResource(Res.string.clear_text_field_icon_description),
    )
  }

  /**
   * Password placeholder styled the same way as the email one; only the string resource differs.
   */
  internal val `lambda$_652251761`: @Composable () -> Unit = {
    Text(
        text = stringResource(Res.string.password_text),
        color = MaterialTheme.colorScheme.outline,
    )
  }

  /**
   * Same content as the Close icon above, but a separate instance, so editing one leaves the other
   * unchanged.
   */
  internal val `lambda$_1118504900`: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = stringResource(Res.string.clear_text_field_icon_description),
    )
  }

  /**
   * A null contentDescription marks this Edit icon as decorative, so accessibility services skip
   * it.
   */
  internal val `lambda$_287265486`: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Edit,
        contentDescription = null,
    )
  }

  /**
   * Another independent copy of the Close icon with the clear-field description.
   */
  internal val `lambda$_1213272713`: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = stringResource(Res.string.clear_text_field_icon_description),
    )
  }

  // Sample phone field with fixed values.
  internal val `lambda$713659246`: @Composable () -> Unit = {
    val modifier: Modifier = Modifier.fillMaxWidth()
    val text: String = "12345678901"
    val placeholder: String = "Phone"
    val keyboardOptions: KeyboardOptions = KeyboardOptions.Default
    PhoneField(
        modifier = modifier,
        value = text,
        placeholder = placeholder,
        keyboardOptions = keyboardOptions,
        onTextChange = {  },
    )
  }

  // Sample date field with fixed values.
  internal val `lambda$_1493828931`: @Composable () -> Unit = {
    val modifier: Modifier = Modifier.fillMaxWidth()
    val label: String = "Birthdate"
    val onClick: () -> Unit = {  }
    val onValueChange: () -> Unit = {  }
    DateTimeField(
        modifier = modifier,
        label = label,
        placeholder = "01/01/2021",
        onClick = onClick,
        onValueChange = onValueChange,
    )
  }
}
