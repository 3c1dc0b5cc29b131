/*
 * Holds fixed composable lambdas for text-field slots: clear and close icons, email and password
 * labels, an empty slot and an edit icon, plus a PhoneField and a DateTimeField filled with
 * hardcoded values. Because they are vals in an object, each lambda is created once and the same
 * instance is handed to every caller. Visible strings come from stringResource at composition
 * time, so they follow the current resource locale.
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

internal object TextFieldsComposableSingletons {
    /**
     * Uses the filled Clear glyph, unlike the three outlined Close variants below, but all four
     * share one accessibility description.
     */
    internal val `clearIcon-` : @Composable() () -> Unit = @Composable {
        val iconDescriptionText = stringResource(Res.string.clear_text_field_icon_description)
        Icon(imageVector = Icons.Default.Clear, contentDescription = iconDescriptionText)
    }

    /**
     * The label takes the theme's outline color, so it changes with the active MaterialTheme color
     * scheme.
     */
    internal val `emailLabel-` : @Composable() () -> Unit = @Composable {
        Text(text = stringResource(Res.string.email_text), color = MaterialTheme.colorScheme.outline)
    }

    internal val `closeIcon-` : @Composable() () -> Unit = @Composable {
        val iconDescriptionText = stringResource(Res.string.clear_text_field_icon_description)
        Icon(imageVector = Icons.Outlined.Close, contentDescription = iconDescriptionText)
    }

    internal val `passwordLabel-` : @Composable() () -> Unit = @Composable {
        Text(text = stringResource(Res.string.password_text), color = MaterialTheme.colorScheme.outline)
    }

    /**
     * Same content as `closeIcon-`, but kept as a separate value, so it is a separate lambda
     * instance.
     */
    internal val `closeIcon-Second` : @Composable() () -> Unit = @Composable {
        val iconDescriptionText = stringResource(Res.string.clear_text_field_icon_description)
        Icon(imageVector = Icons.Outlined.Close, contentDescription = iconDescriptionText)
    }

    /**
     * Passing this where a slot lambda is required fills the slot while drawing nothing.
     */
    internal val `emptySlot-` : @Composable() () -> Unit = @Composable {
        // Intentionally empty
    }

    internal val `editIcon-` : @Composable() () -> Unit = @Composable {
        // A null contentDescription makes accessibility services treat the icon as decorative.
        Icon(imageVector = Icons.Outlined.Edit, contentDescription = null)
    }

    internal val `closeIcon-Third` : @Composable() () -> Unit = @Composable {
        val iconDescriptionText = stringResource(Res.string.clear_text_field_icon_description)
        Icon(imageVector = Icons.Outlined.Close, contentDescription = iconDescriptionText)
    }

    /**
     * The callbacks do nothing, so typing or picking a prefix never changes the shown number.
     */
    internal val phoneField : @Composable() () -> Unit = @Composable {
        PhoneField(
            modifier = Modifier.fillMaxWidth(),
            value = "12345678901",
            label = "Phone",
            keyboardOptions = KeyboardOptions.Default,
            onValueChange = { },
            onPhonePrefixSelected = { }
        )
    }

    /**
     * Its onClick and onValueChange are also no-ops, so the date text always stays the same.
     */
    internal val dateTimeField : @Composable() () -> Unit = @Composable {
        DateTimeField(
            modifier = Modifier.fillMaxWidth(),
            value = "01/01/2021",
            label = "Birthdate",
            onClick = { },
            onValueChange = { }
        )
    }
}
