/*
 * Supplies back and save icon lambdas for the date-time picker dialog; each draws a Material icon
 * with a localised content description.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import org.jetbrains.compose.resources.stringResource

/**
 * Auto-mirrored, so the arrow flips to point right in right-to-left layouts.
 */
val dateTimePickerBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(Res.string.back_icon_description),
    )
}

/**
 * Check mark for the confirm action.
 */
val dateTimePickerSaveIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Check,
        contentDescription = stringResource(Res.string.save_icon_description),
    )
}

/**
 * Same icon and description as dateTimePickerBackIcon; likewise, dateTimePickerSaveIcon2 matches
 * dateTimePickerSaveIcon.
 */
val dateTimePickerBackIcon2: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(Res.string.back_icon_description),
    )
}

val dateTimePickerSaveIcon2: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Check,
        contentDescription = stringResource(Res.string.save_icon_description),
    )
}
